/*
 * Shows a supplier's price list as a paged, sortable, filterable grid, and in a collapsible panel
 * below it the buyer's current order rows for that supplier (ORDERID 0, STATUS 0), both read
 * through the shared NPNSale database. Each grid has an index, 0 for price and 1 for order, into
 * parallel arrays of conditions, filters, sort columns, offsets and page sizes.
 * fillDataTableWithArgs rebuilds a grid's heading row and data rows from those arrays. Taps on
 * cells, headings and buttons change that state and reload, and editor, filter and search screens
 * hand their results back through onActivityResult. A background task either posts the order to a
 * server and marks the rows sent, or downloads a product photo into a per-supplier directory.
 */
package su.cysatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import su.cysatia.types.AField;
import su.cysatia.types.Record;
import su.cysatia.utils.Utils;

/**
 * Holds all grid state in fields, so every handler, the panel animation and the background task's
 * UI callbacks read and change the same values; every button routes to onClick.
 */
public class TableViewer extends Activity implements View.OnClickListener {

	/**
	 * Ids for the options menu items; onOptionsItemSelected switches on the same values.
	 */
	private static final int MENU_FILTER = Menu.FIRST + 2;
	private static final int MENU_FIRST_REC = Menu.FIRST;
	private static final int MENU_LAST_REC = Menu.FIRST + 1;

	private static final int MENU_ORDER = Menu.FIRST + 6;

	private static final int MENU_PRPRTS = Menu.FIRST + 8;

	/**
	 * Account details are static, so every instance of this activity shares them and keeps the
	 * values from the last intent that carried extras; sendOrder reads them.
	 */
	static private int IdAccount = 0;
	static private String Login = "";
	static private String Account = "";

	private Context _cont;
	private TextView tvDB;
	/**
	 * Records of the current price page; the search in onActivityResult walks this array by index,
	 * matching the row order in _aTable[0].
	 */
	private Record[] _data;
	private Record[] _dataOrd;
	private Database _db = null;
	private boolean _showTip = false;
	/**
	 * Set after a grid is rebuilt or a heading is widened; onWindowFocusChanged then calls
	 * setWidths for table TblNmr, and setWidths clears it.
	 */
	private boolean resize = false;
	private String _table;
	private boolean _logging;
	private int _maxWidth;
	/**
	 * Index 0 holds the price grid and index 1 the order grid; every per-table array below uses
	 * the same index.
	 */
	private TableLayout[] _aTable;
	private TableLayout[] _aHeadings;
	/**
	 * Row offset and page size per table, passed as the first two values of the query argument
	 * array.
	 */
	private int[] offset;
	private int[] limit;
	private boolean resizing;
	/**
	 * Lets the one-shot layout listener in setTitles align both tables only once after a heading
	 * row is rebuilt.
	 */
	private boolean measured;
	private int PrcId = 0;
	private int PokId = 0;
	private int PostId = 0;
	/**
	 * Index of the table whose column widths a pending resize applies to.
	 */
	private int TblNmr = 0;
	/**
	 * Row within the current page where a search that does not restart begins; every reload resets
	 * it to 0.
	 */
	private int CurrRow = 0;
	private int CurrColumn = 0;
	/**
	 * Search options kept between uses of the search screen and sent back to it as its starting
	 * values.
	 */
	private String FindStr = "";
	private boolean FindForward = true;
	private boolean FindCaseSens = false;
	private boolean FindFirstStr = true;
	/**
	 * Cell highlighted last, so the next selection or search hit can turn it back to white.
	 */
	private TextView predTV = null;
	private String PrcNm = "";
	/**
	 * Number of price pages, computed from the row count the query reports; never less than 1.
	 */
	private int MaxPg = 0;
	/**
	 * First cell of the selected row; it shows the photo marker and receives the download result.
	 */
	private TextView CurFotoTv = null;
	private Animation anim = null;
	private LinearLayout LLOrder;
	private LinearLayout LLBttn0;
	private LinearLayout LLBttn1;
	private LinearLayout LLOrdrBttns;
	private Button OrderShow;
	/**
	 * ttlh1 is the height shared by the price scroll view and the order panel; ttlh0 is the
	 * panel's fully opened height.
	 */
	private int ttlh1 = 0;
	private int ttlh0 = 0;
	private HorizontalScrollView HSVPrice;
	/**
	 * Price type; when nonzero, the price column shows a field PrcTip + 5 positions further along
	 * the record.
	 */
	private int PrcTip = 0;
	/**
	 * Buyer type from the launching intent; value 4 makes sendOrder require the client name,
	 * contact and phone settings and send them as a comment.
	 */
	private int TipPok = 0;
	private ScrollView SVdatagrid;
	private Button FindString;
	private Button SendArch;

	/**
	 * Sort column name per table; an empty string means the query gets no order by clause.
	 */
	protected String[] _order;
	/**
	 * User filter per table, appended after _whereId; for the price table it comes back from
	 * FilterBuilder.
	 */
	protected String[] _where;
	/**
	 * Fixed condition per table: the supplier for the price grid, and supplier, buyer and unsent
	 * status for the order grid.
	 */
	protected String[] _whereId;
	private TableRow[] _trHeadings;
	/**
	 * Last data row added per table; setWidths sizes its cells to match the heading row.
	 */
	private TableRow[] _trLastRow;
	private boolean[] _increasing;
	private Button bUp;
	private Button bDwn;
	private Button bPgFrst;
	private Button bPgLst;
	private Button bPgN;
	/**
	 * Orientation requested before a background task locked it, restored when the task finishes or
	 * is cancelled.
	 */
	private int prevOrientation;
	private Button bSendOrder;
	private Button bArhOrder;
	private Button ImgRenew;

	/**
	 * Finds the views, sizes the per-table arrays, wires the buttons to onClick and builds the
	 * panel animation. Only when the launching intent has extras does it read supplier, buyer and
	 * account, restore the price-grid state and load the price grid; the order grid is first
	 * loaded when the panel finishes opening.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_logging = false;

		Utils.logD("TableViewer onCreate", _logging);
		setContentView(R.layout.table_viewer);

		tvDB = (TextView) findViewById(R.id.TableToView);
		Button bFields = (Button) findViewById(R.id.Filter);

		// Two slots each: 0 for the price grid, 1 for the order grid.
		_aHeadings = new TableLayout[2];
		_aTable = new TableLayout[2];

		_where = new String[2];
		_where[0] = "";
		_where[1] = "";

		_whereId = new String[2];
		_whereId[0] = "";
		_whereId[1] = "";

		_order = new String[2];
		_increasing = new boolean[2];

		offset = new int[2];
		limit = new int[2];

		_trHeadings = new TableRow[2];
		_trHeadings[0] = null;
		_trHeadings[1] = null;
		_trLastRow = new TableRow[2];
		_trLastRow[0] = null;
		_trLastRow[1] = null;

		_aHeadings[0] = (TableLayout) findViewById(R.id.headinggrid);
		_aHeadings[1] = (TableLayout) findViewById(R.id.headingorder);
		_aTable[0] = (TableLayout) findViewById(R.id.datagrid);
		_aTable[1] = (TableLayout) findViewById(R.id.dataorder);
		bUp = (Button) findViewById(R.id.PgUp);
		bDwn = (Button) findViewById(R.id.PgDwn);
		SendArch = (Button) findViewById(R.id.SendArch);
		SendArch.setOnClickListener(this);
		bUp.setOnClickListener(this);
		bDwn.setOnClickListener(this);
		// Paging buttons start hidden; updateButtons(true) shows them once a price list is loaded.
		bUp.setVisibility(View.GONE);

		bPgN = (Button) findViewById(R.id.PgN);
		bPgN.setOnClickListener(this);
		// The tag holds the current page number as an Integer; the search reads it back for its
		// not-found message.
		bPgN.setTag(1);
		bPgFrst = (Button) findViewById(R.id.PgFrst);
		bPgFrst.setOnClickListener(this);
		bPgLst = (Button) findViewById(R.id.PgLst);
		bPgLst.setOnClickListener(this);

		bDwn.setVisibility(View.GONE);

		_cont = this;

		_maxWidth = Prefs.getMaxWidth(_cont);
		// Default page size from preferences; for the price grid the intent's PRCKOLSTR value
		// replaces it below.
		limit[0] = Prefs.getPageSize(this);
		limit[1] = Prefs.getPageSize(this);
		bFields.setOnClickListener(this);

		bSendOrder = (Button) findViewById(R.id.SendOrder);
		bSendOrder.setOnClickListener(this);
		bArhOrder = (Button) findViewById(R.id.OrdersList);
		bArhOrder.setOnClickListener(this);
		ImgRenew = (Button) findViewById(R.id.ImgRenew);
		ImgRenew.setOnClickListener(this);

		// Starts from the full display height; the posted runnable subtracts the button bars once
		// they can be measured.
		ttlh1 = getWindowManager().getDefaultDisplay().getHeight();
		LLOrder = (LinearLayout) findViewById(R.id.LLOrder);
		// Tag 1 means the panel is closed and the next animation opens it; a height of 0 keeps it
		// hidden until then.
		LLOrder.setTag(1);
		LinearLayout.LayoutParams prm0 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 0);
		LLOrder.setLayoutParams(prm0);
		OrderShow = (Button) findViewById(R.id.OrderShow);
		OrderShow.setOnClickListener(this);

		HSVPrice = (HorizontalScrollView) findViewById(R.id.HSVPrice);

		LLBttn0 = (LinearLayout) findViewById(R.id.LLBttn0);
		LLBttn1 = (LinearLayout) findViewById(R.id.LLBttn1);
		LLOrdrBttns = (LinearLayout) findViewById(R.id.LLOrdrBttns);

		// Устанавливаем размеры HSVPrice
		LLOrder.post(new Runnable() {
			// Runs after the view is attached, so measure(0, 0) on each bar returns its
			// wrap-content height.
			public void run() {
				LLBttn0.measure(0, 0);
				ttlh1 -= LLBttn0.getMeasuredHeight();
				LLBttn1.measure(0, 0);
				ttlh1 -= LLBttn1.getMeasuredHeight();
				LLOrdrBttns.measure(0, 0);
				ttlh1 -= LLOrdrBttns.getMeasuredHeight();
				int contentViewTop = getWindow().findViewById(
						android.R.id.content).getTop();
				// Short screens keep a 5 px margin and give the panel 60% of the rest, others 20
				// px and 30%. Example: an 800 px display with bars totalling 180 px leaves 620;
				// with contentViewTop 50 that becomes 550 and the panel gets 165.
				if (ttlh1 < 500) {
					ttlh1 = ttlh1 - contentViewTop - 5;
					ttlh0 = (int) (ttlh1 * 0.6);
				} else {
					ttlh1 = ttlh1 - contentViewTop - 20;
					ttlh0 = (int) (ttlh1 * 0.3);
				}

				// While the panel is closed the price scroll view takes the whole remaining
				// height.
				LinearLayout.LayoutParams prm1 = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, ttlh1);
				HSVPrice.setLayoutParams(prm1);
			}
		});

		// Each run moves height between the order panel and the price view while keeping their sum
		// at ttlh1, so the price view shrinks exactly as much as the panel grows.
		anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				super.applyTransformation(interpolatedTime, t);

				int ttlh0_;
				// Positive tags grow the panel from 0 to ttlh0 over the run, negative tags shrink
				// it from ttlh0 to 0. Example: ttlh0 165 at interpolatedTime 0.4 gives 66 when
				// growing and 99 when shrinking.
				int drctn = (Integer) LLOrder.getTag();
				if (drctn > 0) {
					ttlh0_ = (int) (ttlh0 * interpolatedTime);
				} else {
					ttlh0_ = (int) (ttlh0 * (1 - interpolatedTime));
				}
				LinearLayout.LayoutParams prm = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, ttlh0_);
				LLOrder.setLayoutParams(prm);
				prm = new LinearLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, ttlh1 - ttlh0_);
				HSVPrice.setLayoutParams(prm);

				LLOrder.requestLayout();
				HSVPrice.requestLayout();

				// At the end of a run the tag advances 1, 2, -1, -2 and back to 1; only the end of
				// a tag-1 run loads the order grid, through fillDataOrder.
				if (interpolatedTime == 1.0f) {
					if (drctn == -1) {
						LLOrder.setTag(-2);
					} else if (drctn == -2) {
						LLOrder.setTag(1);
					} else if (drctn == 2) {
						LLOrder.setTag(-1);
					} else if (drctn == 1) {
						LLOrder.setTag(2);
						fillDataOrder();
					}
				}
			}
		};
		SVdatagrid = (ScrollView) findViewById(R.id.SVdatagrid);
		FindString = (Button) findViewById(R.id.FindString);
		FindString.setOnClickListener(this);

		// Open previously opened database
		Bundle extras = getIntent().getExtras();
		// Without extras _db stays null and no grid is filled.
		if (extras != null) {
			_cont = tvDB.getContext();
			Utils.logD("Opening database", _logging);
			_table = "Price";
			_db = NPNSale.database;
			Utils.logD("Database open", _logging);
			PostId = extras.getInt("POSTID");
			PokId = extras.getInt("POKID");
			Login = extras.getString("LOGIN");
			IdAccount = extras.getInt("IDACCOUNT");
			Account = extras.getString("ACCOUNT");
			PrcTip = extras.getInt("PRCTIP");
			TipPok = extras.getInt("TIPPOK");
			// The per-supplier page size from the intent overrides the preference for the price
			// grid only.
			limit[0] = extras.getInt("PRCKOLSTR");

			// Every price query is limited to this supplier; the user filter in _where[0] is
			// appended directly after it.
			_whereId[0] = " (ID_POSTAVSHIK = " + String.valueOf(PostId) + ") ";

			_order[0] = "";
			_order[1] = "";

			PrcNm = extras.getString("PriceName");
			String MaxDt = extras.getString("PriceDate");
			tvDB.setText("Прайс " + PrcNm + " от " + MaxDt);

			// On recreation the saved price-grid offset, filter and sort replace the defaults; a
			// missing filter becomes an empty string so the concatenated condition never contains
			// the text null.
			if (savedInstanceState != null) {
				Utils.logD("TableViewer RestoreInstanceState", _logging);
				offset[0] = savedInstanceState.getInt("PageOffset", 0);
				Utils.logD("Offset " + offset, _logging);
				_where[0] = savedInstanceState.getString("WhereClause");
				if (_where[0] == null) {
					_where[0] = "";
				}
				Utils.logD("_where " + _where[0], _logging);
				_order[0] = savedInstanceState.getString("Order");
				Utils.logD("_order " + _order[0], _logging);
				_increasing[0] = savedInstanceState.getBoolean("Increasing");
				Utils.logD("_increasing " + _increasing[0], _logging);
			}

			// Shows the paging buttons before the first load.
			updateButtons(true);

			fillDataTableWithArgs(0);
		}
	}

	/**
	 * Builds the order grid's condition from the current supplier and buyer, then reloads that
	 * grid.
	 */
	private void fillDataOrder() {
		// Заполняем текущий заказ
		_whereId[1] = "(ORDERID = 0) AND (STATUS = 0) AND (ID_POST = "
				+ Integer.toString(PostId) + ") AND (ID_POK = "
				+ Integer.toString(PokId) + ") ";
		fillDataTableWithArgs(1);
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onStart() {
		super.onStart();
	}

	/**
	 * Writes both grids' page offset, filter, sort column and direction; onCreate reads back the
	 * price-grid values.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		Utils.logD("TableViewer onSaveInstanceState", _logging);
		savedInstanceState.putBoolean("showTip", _showTip);
		savedInstanceState.putInt("PageOffset", offset[0]);
		savedInstanceState.putString("WhereClause", _where[0]);
		savedInstanceState.putString("Order", _order[0]);
		savedInstanceState.putBoolean("Increasing", _increasing[0]);
		savedInstanceState.putInt("PageOffsetOrd", offset[1]);
		savedInstanceState.putString("WhereClauseOrd", _where[1]);
		savedInstanceState.putString("OrderOrd", _order[1]);
		savedInstanceState.putBoolean("IncreasingOrd", _increasing[1]);
		super.onSaveInstanceState(savedInstanceState);
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Takes NPNSale.database again before the activity resumes, so later queries use whatever
	 * instance NPNSale holds at that moment.
	 */
	@Override
	protected void onRestart() {
		_db = NPNSale.database;
		super.onRestart();
	}

	/**
	 * Dispatches every button by view id. The request codes passed to startActivityForResult (2
	 * filter, 5 search, 7 orders list) select the branch in onActivityResult.
	 */
	@Override
	public void onClick(View v) {

		final int key = v.getId();

		if (key == R.id.Filter) {
			// Filter mode (MODE 0): FilterBuilder receives the current filter and returns a new
			// one under request code 2.
			Intent f = new Intent(_cont, FilterBuilder.class);
			f.putExtra("FILTER", _where[0]);
			f.putExtra("TABLE", _table);
			f.putExtra("FIND", "");
			f.putExtra("FINDFRWRD", 0);
			f.putExtra("MODE", 0);
			f.putExtra("POSTID", PostId);
			startActivityForResult(f, 2);
		} else if (key == R.id.FindString) {
			// Search mode (MODE 1): the last search options and the selected column go out as
			// defaults; results come back under request code 5.
			Intent f = new Intent(_cont, FilterBuilder.class);
			f.putExtra("FILTER", "");
			f.putExtra("TABLE", _table);
			f.putExtra("FINDSTR", FindStr);
			f.putExtra("FINDFRWRD", FindForward ? 1 : 0);
			f.putExtra("CASESENS", FindCaseSens ? 1 : 0);
			f.putExtra("FIRST", FindFirstStr ? 1 : 0);
			f.putExtra("MODE", 1);
			f.putExtra("COLUMN", CurrColumn);
			startActivityForResult(f, 5);
		} else if (key == R.id.Data) {
			updateButtons(true);
			fillDataTableWithArgs(0);
		} else if (key == R.id.OrdersList) {
			Intent f = new Intent(_cont, OrdersList.class);
			f.putExtra("POSTID", PostId);
			f.putExtra("POKID", PokId);
			f.putExtra("PriceName", PrcNm);
			f.putExtra("Table", "OrdersList");
			startActivityForResult(f, 7);
		} else if (key == R.id.OrderShow) {
			ShowHideOrder();
		} else if (key == R.id.PgDwn) {
			// Moves down only when the current page is full and another page exists. Example: with
			// limit 50 and MaxPg 3, offset 50 passes (100 < 150) and becomes 100, shown as page 3;
			// offset 100 fails (150 < 150) and nothing changes.
			int childs = _aTable[0].getChildCount();
			Utils.logD("Table childs: " + childs, _logging);
			if (childs >= limit[0] && offset[0] + limit[0] < MaxPg * limit[0]) {
				offset[0] += limit[0];
				// A zero page size would divide by zero, so the button shows page 1 instead.
				int PgN = limit[0] == 0 ? 0 : offset[0] / limit[0];
				PgN += 1;
				bPgN.setTag(PgN);
				bPgN.setText("Pg № " + Integer.toString(PgN));
				fillDataTableWithArgs(0);
			}
			Utils.logD("PgDwn:" + offset[0], _logging);
		} else if (key == R.id.PgUp) {
			// Steps back one page and clamps at 0; from offset 30 with limit 50 it goes to 0,
			// which is page 1.
			offset[0] -= limit[0];
			if (offset[0] < 0) {
				offset[0] = 0;
			}
			int PgN = limit[0] == 0 ? 0 : offset[0] / limit[0];
			PgN += 1;
			bPgN.setTag(PgN);
			bPgN.setText("Pg № " + Integer.toString(PgN));
			fillDataTableWithArgs(0);
		} else if (key == R.id.SendArch) {
			// After confirmation the database moves the order rows to the archive and the order
			// grid is queried again.
			new AlertDialog.Builder(this)
					.setMessage("Отправить все строки заказа в архив ?")
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Отсылаем в архив
									_db.sendOrderInArhiv();
									// Clear data in table
									fillDataTableWithArgs(1);
								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else if (key == R.id.SendOrder) {
			// Проверяем параметры клиента
			if (TipPok == 4) {
				// For buyer type 4, the name, contact person and phone settings must each be
				// non-blank and differ from the placeholder text; the first one missing is
				// reported and nothing is sent.
				String klntprm = AppSettings.getString(_cont, "POKNAME")
						.trim();
				if (klntprm.equals("") || klntprm.equals("Не определено")) {
					Utils.showMessage("Внимание !",
							"В настройках не указано название вашей организации !",
							_cont);
					return;
				}
				klntprm = AppSettings.getString(_cont, "KONTLICO").trim();
				if (klntprm.equals("") || klntprm.equals("Не определено")) {
					Utils.showMessage("Внимание !",
							"В настройках не указано контактное лицо вашей организации !",
							_cont);
					return;
				}
				klntprm = AppSettings.getString(_cont, "TELEF").trim();
				if (klntprm.equals("") || klntprm.equals("Не определено")) {
					Utils.showMessage("Внимание !",
							"В настройках не указан телефон вашей организации !",
							_cont);
					return;
				}
			}

			// The order goes out only after the user confirms; sendOrder then runs its own network
			// and content checks.
			new AlertDialog.Builder(this)
					.setMessage("Отправить заказ поставщику ?")
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Отсылаем заказ
									sendOrder();
								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).show();
		} else if (key == R.id.PgLst) {
			// Jumps to the last page; with MaxPg 3 and limit 50 the offset becomes 100.
			offset[0] = (MaxPg - 1) * limit[0];
			bPgN.setTag(MaxPg);
			bPgN.setText("Pg № " + Integer.toString(MaxPg));
			fillDataTableWithArgs(0);
		} else if (key == R.id.PgFrst) {
			offset[0] = 0;
			bPgN.setTag(1);
			bPgN.setText("Pg № " + 1);
			fillDataTableWithArgs(0);
		} else if (key == R.id.PgN) {
			// Prompts for a page number from 1 to MaxPg.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setCancelable(true);
			alert.setTitle("Перейти на страницу №");
			alert.setMessage("(от 1 до " + Integer.toString(MaxPg) + ")");

			// Set an EditText view to get user input
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			alert.setView(input);

			alert.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							int vl;
							try {
								vl = Integer.parseInt(input.getText()
										.toString());
							} catch (NumberFormatException e) {
								// Пустой ввод считаем неверным номером
								vl = 0;
							}
							// Empty or non-numeric input, parsed as 0, fails this range check like
							// any out-of-range number, and the page stays unchanged.
							if (vl < 1 || vl > MaxPg) {
								Utils.showMessage(
										TableViewer.this.getString(R.string.Error),
										"Номер страницы должен быть не больше "
												+ Integer.toString(MaxPg),
										_cont);
								return;
							}
							bPgN.setText("Pg № " + input.getText().toString());
							bPgN.setTag(vl);
							// Page vl starts at row (vl - 1) * limit, so page 2 of 50-row pages
							// starts at 50.
							offset[0] = (vl - 1) * limit[0];
							fillDataTableWithArgs(0);
							dialog.dismiss();
						}
					});

			alert.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.dismiss();
						}
					});

			alert.show();

		} else if (key == R.id.ImgRenew) {
			// The tag is the product code GetTvrFoto stored when a cell was selected; before any
			// selection there is nothing to fetch.
			if (ImgRenew.getTag() == null) {
				return;
			}
			int tvrkd = (int) ImgRenew.getTag();
			// Red text means GetTvrFoto found the photo file already stored, so it is shown;
			// otherwise it is downloaded first.
			if (ImgRenew.getCurrentTextColor() != Color.RED) {
				String StrURL = "http://photos.example/img/foto/f"
						+ Integer.toString(tvrkd) + ".jpg";
				if (!isOnline(StrURL)) {
					Utils.showMessage(
							"Сервер не доступен !",
							"Возможно отсутствует подключение к интернету !",
							_cont);
					return;
				}
				List<NameValuePair> vars = new ArrayList<NameValuePair>(0);
				// A nonzero product code makes the task use GET and store the photo; the parameter
				// list is empty.
				new PostDataSendClass(StrURL, tvrkd).execute(vars);
			} else {
				Intent f = new Intent(_cont, Foto.class);
				f.putExtra("POSTID", PostId);
				f.putExtra("TVRKD", tvrkd);
				startActivity(f);
			}
		}
	}

	/**
	 * Reports whether the device has an active, connected network; callers use it as the only
	 * check before a request.
	 */
	public boolean isOnline(String stringUrl) {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isConnected()) {
			return true; // fetch data
		} else {
			return false; // display error
		}
	}

	/**
	 * Runs one HTTP request off the UI thread: jpg 0 posts an order and parses the XML reply,
	 * while jpg > 0 downloads the photo for that product code. A progress dialog and an
	 * orientation lock last for the task's duration.
	 */
	private class PostDataSendClass extends
			AsyncTask<List<NameValuePair>, Void, String> {

		/**
		 * Created with the activity as its context; each task owns its own dialog.
		 */
		private final ProgressDialog pd = new ProgressDialog(TableViewer.this);
		private String URL = "";
		private int jpg = 0;

		public PostDataSendClass(String _URL, int _jpg) {
			URL = _URL;
			jpg = _jpg;
		}

		/**
		 * Returns the order reply body, "F" after a photo is saved, or "" when the request did not
		 * complete or the photo body was rejected.
		 */
		@Override
		protected String doInBackground(List<NameValuePair>... paramsto) {
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = null;

			// The form parameters go into the POST body encoded as UTF-8; sendOrder also puts most
			// of them into the URL's query string.
			if (jpg == 0) {
				HttpPost httppost = new HttpPost(URL);
				try {
					httppost.setEntity(new UrlEncodedFormEntity(paramsto[0],
							"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				try {
					response = httpclient.execute(httppost);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				HttpGet httpget = new HttpGet(URL);

				try {
					response = httpclient.execute(httpget);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			// запрос не выполнен или отменен
			if (response == null) return "";

			HttpEntity entity = response.getEntity();

			String answer = "";
			if (jpg == 0) {
				try {
					answer = EntityUtils.toString(entity);
				} catch (ParseException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				byte[] bytes = null;
				String text = "";
				try {
					bytes = EntityUtils.toByteArray(entity);
					text = new String(bytes);
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// An empty body, or one containing a DOCTYPE marker when upper-cased, is treated
				// as an HTML page rather than an image and is not saved.
				if (bytes != null && bytes.length > 0 && text.length() > 0
						&& (text.toUpperCase().indexOf("<!DOCTYPE ") < 0)) {
					// Photos go to a private app directory per supplier, as F plus the product
					// code plus .jpg, the same path GetTvrFoto and newAppendRows check.
					File location = _cont.getDir("FOTO" + Integer.toString(PostId), Context.MODE_PRIVATE);
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(new File(location, "F" + Integer.toString(jpg) + ".jpg"));
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					BufferedOutputStream stream = new BufferedOutputStream(fos);
					try {
						stream.write(bytes);
						stream.close();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// "F" is the photo marker text; onPostExecute puts it into the selected row's
					// first cell.
					answer = "F";
				}
			}

			return answer;
		}

		/** Вызывается перед выполнением фоновой задачи. */
		protected void onPreExecute() {
			super.onPreExecute();

			// блокируем ориентацию экрана
			prevOrientation = getRequestedOrientation();
			// Locks the current orientation and keeps the screen on so a rotation cannot recreate
			// the activity while the request runs; failures here are ignored.
			try {
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e1) {
			}

			// Создаем и отображаем окно прогресса
			pd.setMessage(jpg > 0 ? "Загрузка фотографии товара..."
					: "Отправка заказа...");
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setIndeterminate(true);
			// Back presses and outside touches cannot dismiss the dialog; its Cancel button is the
			// only way out.
			pd.setCancelable(false);
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						// A cancelled AsyncTask does not run onPostExecute, so this handler
						// restores orientation and the screen flag itself.
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							setRequestedOrientation(prevOrientation);
							getWindow().clearFlags(
									WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							// Обработчик нажатия кнопки Отмена
							if (!isCancelled()) {
								cancel(true);
							}
						}
					});
			pd.setCanceledOnTouchOutside(false);
			pd.show();
		}

		/**
		 * Runs on the UI thread after doInBackground; it closes the dialog, then handles the photo
		 * or the order result.
		 */
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);

			if (pd.isShowing()) {
				pd.dismiss();
			}

			if (jpg > 0) {
				if (CurFotoTv != null) {
					// Shows the marker in the selected row's first cell, or clears that cell when
					// the download failed and result is empty.
					CurFotoTv.setText(result);
				}
				// Checks the file again so the photo button turns red once the photo is stored.
				GetTvrFoto(jpg);

				try {
					setRequestedOrientation(prevOrientation);
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} catch (Exception e1) {
				}

			} else {
				// Разбираем ответ сервера на отправку заказа
				runOnUiThread(new Runnable() {
					// onPostExecute already runs on the UI thread, so runOnUiThread executes this
					// runnable at once, before the lines that follow it.
					final String res = result;

					public void run() {
						DocumentBuilderFactory factory = DocumentBuilderFactory
								.newInstance();
						// Entity references are not expanded while the server reply is parsed.
						factory.setExpandEntityReferences(false);
						int IdOrd = 0;
						String ErrIDD = "";
						try {
							DocumentBuilder builder = factory
									.newDocumentBuilder();
							InputStream is = new ByteArrayInputStream(
									res.getBytes("UTF-8"));
							Document dom = builder.parse(is);

							Element root = dom.getDocumentElement();
							// Expects a root containing at least one document element whose
							// children ORDID and ERRIDD carry the order number and the unmatched
							// rows; any other shape throws and leaves IdOrd at 0.
							NodeList items = root.getElementsByTagName(
									"document").item(0).getChildNodes();
							for (int i = 0; i < items.getLength(); i++) {
								Node item = items.item(i);
								String name = item.getNodeName();
								if (name.equalsIgnoreCase("ORDID")) {
									IdOrd = Integer.parseInt(item
											.getTextContent());
								} else if (name.equalsIgnoreCase("ERRIDD")) {
									ErrIDD = item.getTextContent();
								}
							}
						} catch (Exception e) {
							// Ответ не разобран: заказ считаем не отправленным
							IdOrd = 0;
						}
						// Rows the supplier could not match are reported even when the order
						// itself was accepted.
						if (!ErrIDD.trim().equals("")) {
							Utils.showMessage(TableViewer.this.getString(R.string.Error),
									"Список строк которые не были найдены в прайсе поставщика - "
											+ ErrIDD, _cont);
						}
						// An order number of 0, whether from the reply or from a parse failure,
						// means the order was not accepted and the rows are not marked.
						if (IdOrd == 0) {
							Utils.showMessage(TableViewer.this.getString(R.string.Error),
									"Не удалось отправить заказ поставщику !",
									_cont);
						} else {
							// Помечаем отосланные строки и обновляем таблицу
							// текущего заказа
							_db.sendOrderPostavshiku(IdOrd, ErrIDD, PostId,
									PokId);

							// Reloads the order grid from the database after the rows are marked.
							fillDataTableWithArgs(1);
							Utils.showMessage("Заявка отправлена !",
									"Номер заявки = " + Integer.toString(IdOrd),
									_cont);
						}
					}
				});
				try {
					setRequestedOrientation(prevOrientation);
					getWindow().clearFlags(
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} catch (Exception e1) {
				}

				// Reloads the order grid after every order reply, whether or not the order was
				// accepted.
				fillDataTableWithArgs(1);
			}
		}
	}

	/**
	 * Checks the network, that the order grid has rows and that some row has a positive quantity,
	 * then sends every row with a nonzero quantity. Each value goes out as a form field; all but
	 * ACCOUNT, KOMENT and TVRKMNT are also added to the query string.
	 */
	private void sendOrder() {
		// Отсылаем заказ
		String StrURL = "http://orders.example/sale/sendOrder1.php";
		if (!isOnline(StrURL)) {
			Utils.showMessage("Сервер не доступен !",
					"Возможно отсутствует подключение к интернету !", _cont);
			return;
		}
		if (_aTable[1].getChildCount() == 0) {
			Utils.showException("В заявке нет ни одной строки !", _cont);
			return;
		}
		boolean allzero = true;
		for (int i = 0; i < _aTable[1].getChildCount(); i++) {
			TableRow tr = (TableRow) _aTable[1].getChildAt(i);
			RowsValue rv = (RowsValue) tr.getTag();
			String TvrKol = rv.TvrKol;
			if (!TvrKol.trim().equals("")) {
				// Quantities are parsed as whole numbers; blank ones are skipped.
				if (Integer.parseInt(TvrKol) > 0) {
					allzero = false;
					break;
				}
			}
		}
		if (allzero) {
			Utils.showException("Во всех строках количество = 0 !", _cont);
			return;
		}

		// The 3 is only an initial capacity; the list grows as more pairs are added.
		List<NameValuePair> vars = new ArrayList<NameValuePair>(3);
		vars.add(new BasicNameValuePair("ID_POST", Integer.toString(PostId)));
		// The query string mirrors the form fields; the login passes through Uri.encode because it
		// is free text.
		StrURL = StrURL + "?ID_POST=" + Integer.toString(PostId);
		vars.add(new BasicNameValuePair("ID_POK", Integer.toString(PokId)));
		StrURL = StrURL + "&ID_POK=" + Integer.toString(PokId);
		vars.add(new BasicNameValuePair("ID_ACCOUNT", Integer
				.toString(IdAccount)));
		StrURL = StrURL + "&ID_ACCOUNT=" + Integer.toString(IdAccount);
		vars.add(new BasicNameValuePair("ACCOUNT", Account));
		vars.add(new BasicNameValuePair("LOGIN", Login));
		StrURL = StrURL + "&LOGIN=" + Uri.encode(Login);

		String txt = "";
		String tvrId = "";
		String tvrKol = "";
		String tvrTip = "";
		String tvrCena = "";
		String tvrKmnt = "";
		// Type-4 buyers send their name, contact and phone from settings as one comma-separated
		// comment; other buyers send an empty one.
		if (TipPok == 4) {
			txt = "Клиент "
					+ AppSettings.getString(_cont, "POKNAME").trim()
					+ ", "
					+ AppSettings.getString(_cont, "KONTLICO").trim()
					+ ", "
					+ AppSettings.getString(_cont, "TELEF").trim();
		}
		// The comment is percent-encoded before it is added, so the form field carries the encoded
		// text and the query string can take it unchanged.
		try {
			txt = URLEncoder.encode(txt, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		vars.add(new BasicNameValuePair("KOMENTUTF", txt));
		StrURL = StrURL + "&KOMENTUTF=" + txt;
		vars.add(new BasicNameValuePair("KOMENT", ""));

		// txt is reused here to collect the row ids.
		txt = "";
		for (int i = 0; i < _aTable[1].getChildCount(); i++) {
			TableRow tr = (TableRow) _aTable[1].getChildAt(i);
			RowsValue rv = (RowsValue) tr.getTag();
			// Отсылаем только строки у которых количество не равно нулю
			if (!rv.TvrKol.trim().equals("")) {
				// Any nonzero quantity, negative included, is sent. Each value ends with ~, so
				// rows with ids 5 and 9 give STRIDD "5~9~", and the n-th item of every list
				// belongs to the same row.
				if (Integer.parseInt(rv.TvrKol) != 0) {
					txt += rv.StrIdd + "~";
					tvrId += rv.TvrId + "~";
					tvrKol += rv.TvrKol + "~";
					tvrTip += rv.TvrTip + "~";
					tvrCena += rv.TvrCn + "~";
					tvrKmnt += rv.Kmnt + "~";
				}
			}
		}

		vars.add(new BasicNameValuePair("STRIDD", txt));
		StrURL = StrURL + "&STRIDD=" + txt;
		vars.add(new BasicNameValuePair("TVRID", tvrId));
		StrURL = StrURL + "&TVRID=" + tvrId;
		vars.add(new BasicNameValuePair("TVRKOL", tvrKol));
		StrURL = StrURL + "&TVRKOL=" + tvrKol;
		vars.add(new BasicNameValuePair("TVRTIP", tvrTip));
		StrURL = StrURL + "&TVRTIP=" + tvrTip;
		vars.add(new BasicNameValuePair("TVRCENA", tvrCena));
		StrURL = StrURL + "&TVRCENA=" + tvrCena;
		vars.add(new BasicNameValuePair("TVRKMNT", tvrKmnt));

		// jpg 0 selects the task's POST branch.
		new PostDataSendClass(StrURL, 0).execute(vars);

		return;
	}

	/**
	 * Each call runs the panel animation once; the tag on LLOrder decides whether it opens or
	 * closes.
	 */
	private void ShowHideOrder() {
		anim.setDuration(1000);
		LLOrder.startAnimation(anim);
	}

	/**
	 * Called after a sort change; it only makes the paging buttons visible and logs any error.
	 */
	private void updateData(int iTbl) {
		try {
			updateButtons(true);
		} catch (Exception e) {
			Utils.logE(e.getLocalizedMessage(), _logging);
			e.printStackTrace();
		}
	}

	/**
	 * Passes to the superclass only on focus gain; fillDataTableWithArgs also calls this directly
	 * with true so a pending resize is applied at once.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			Utils.logD("onWindowsFocusChange " + resize + resizing, _logging);
			super.onWindowFocusChanged(hasFocus);
			if (resize ) {
				setWidths(TblNmr);
			}
		}
	}

	/**
	 * Copies heading widths onto the last data row of table iT so the separate heading and data
	 * tables line up, because a TableLayout column takes the width of its widest cell. It assumes
	 * both rows have the same visible columns in the same order, and it does nothing until the
	 * table has rows.
	 */
	private void setWidths(int iT) {
		if (_trLastRow[iT] == null) {
			return;
		}
		for (int i = 0; i < _trHeadings[iT].getChildCount(); i++) {
			TextView vT = (TextView) _trHeadings[iT].getChildAt(i);
			FieldHeader Fld_ = (FieldHeader) vT.getTag();
			TextView vD = (TextView) _trLastRow[iT].getChildAt(i);
			if (vT == null || vD == null) {
				continue;
			}
			// A stored width only grows: a heading wider than Wdth raises it, and a narrower one
			// keeps the earlier, possibly doubled, width.
			if (vT.getWidth() > Fld_.Wdth) {
				Fld_.Wdth = vT.getWidth();
			}
			vD.setWidth(Fld_.Wdth);
		}
		// Clears the pending flag so later focus changes do not apply the widths again.
		resize = false;
	}

	/**
	 * true shows the page up and page down buttons, false hides them.
	 */
	private void updateButtons(boolean paging) {
		if (paging) {
			bUp.setVisibility(View.VISIBLE);
			bDwn.setVisibility(View.VISIBLE);
		} else {
			bUp.setVisibility(View.GONE);
			bDwn.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stores the product code on the photo button and turns its text red when that product's photo
	 * file already exists in the supplier's directory, light grey otherwise; onClick reads both.
	 */
	private void GetTvrFoto(int tvrkd) {
		File location = _cont.getDir("FOTO" + Integer.toString(PostId), Context.MODE_PRIVATE);
		File imgFile = new File(location, "F" + Integer.toString(tvrkd) + ".jpg");
		ImgRenew.setTag(tvrkd);
		if (imgFile.exists()) {
			ImgRenew.setTextColor(Color.RED);
		} else {
			ImgRenew.setTextColor(Color.LTGRAY);
		}
	}	

	/**
	 * Replaces the rows of table iT with one TableRow per record and one cell per visible field.
	 * Each cell is tagged with its AField and each row with a RowsValue that sendOrder reads.
	 * Records are read at fixed field positions, so the price and order queries must return fields
	 * in the order used here.
	 */
	@SuppressWarnings("deprecation")
	private void newAppendRows(final Record[] _dt, final int iT,
			List<FieldHeader> LstFlds) {
		// Rows are cleared first, so a null or empty result leaves an empty grid while _trLastRow
		// keeps its previous row.
		_aTable[iT].removeAllViews();
		if (_dt == null) {
			return;
		}
		int rowSize = _dt.length;
		if (rowSize == 0) {
			return;
		}
		// Column count comes from the first record, and every other record is read with the same
		// count.
		int colSize = _dt[0].getFields().length;
		Utils.logD("Columns: " + colSize, _logging);

		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < rowSize; i++) {
			TableRow row = new TableRow(this);
			// Field 0 is the row id; it becomes the TableRow id and the id the editor opens.
			int rowId = Integer.parseInt(_dt[i].getFields()[0].getFieldData()); // IdPrice
			int ordId = 0, Foto = 0;
			RowsValue RowV = new RowsValue();
			int tvrkod = 0;
			// Price records give the product code in field 1 and a photo flag in field 17. Order
			// records fill the RowsValue that sendOrder sends, with the type fixed at "0"; price
			// rows keep an empty RowsValue.
			if (iT == 0) {
				tvrkod = Integer.parseInt(_dt[i].getFields()[1].getFieldData());
				Foto = Integer.parseInt(_dt[i].getFields()[17].getFieldData());
			} else {
				ordId = Integer.parseInt(_dt[i].getFields()[3].getFieldData()); // ORDERID
				RowV.StrIdd = _dt[i].getFields()[0].getFieldData(); // ID_PRICE
				RowV.TvrId = _dt[i].getFields()[6].getFieldData();
				RowV.TvrKol = _dt[i].getFields()[9].getFieldData();
				RowV.TvrTip = "0";
				RowV.TvrCn = _dt[i].getFields()[10].getFieldData();
				RowV.Kmnt = _dt[i].getFields()[14].getFieldData();
			}
			row.setId(rowId);
			row.setBackgroundColor(Color.BLACK);
			AField[] Flds = _dt[i].getFields();
			int ColN = 0;
			for (int j = 0; j < colSize; j++) {
				// Column 0 of the price table is always shown, as the photo marker; every other
				// column needs its visible flag set, and a null flag hides it. Vsbl is checked for
				// every column.
				if ((iT > 0 || j > 0)
						&& (Flds[j].getVisible() == null || !Flds[j].getVisible())) {
					continue;
				}
				if (!Flds[j].Vsbl) {
					continue;
				}
				TextView c = new TextView(this);
				if (_maxWidth > 0) {
					c.setMaxWidth(_maxWidth);
				}
				c.setTextColor(Color.BLACK);
				// Field 13 of an order record is in seconds; multiplying by 1000 gives the
				// milliseconds Date takes, and unparsable text becomes 0.
				if (iT == 1 && j == 13) { // 13 поле с датой (unix_timestamp)
					long dt = 0;
					try {
						dt = Long.parseLong(Flds[13].getFieldData()) * 1000;
					} catch (Exception e) {
						dt = 0;
					}
					c.setText(DateFormat.format("yyyy-MM-dd HH:mm",
							new Date(dt)).toString());
				} else {
					if (iT > 0 || j > 0) {
						if (iT == 0 && j == 4) {
							// When a price type is set, the price column shows the field PrcTip +
							// 5 places to the right; PrcTip 1 shows field 10 instead of field 4.
							int fld = PrcTip == 0 ? 0 : PrcTip + 5;
							c.setText(Flds[j + fld].getFieldData());
						} else {
							c.setText(Flds[j].getFieldData());
						}
					} else {
						// The marker cell shows F in bold red when the photo file for this product
						// code exists, and nothing otherwise.
						if (iT == 0 && j == 0) {
							File location = _cont.getDir("FOTO" + Integer.toString(PostId), Context.MODE_PRIVATE);
							File imgFile = new File(location, "F" + Integer.toString(tvrkod) + ".jpg");
							c.setTextColor(Color.RED);
							c.setTypeface(null, Typeface.BOLD);
							if (imgFile.exists()) {
								c.setText("F");
							} else {
								c.setText("");
							}
						} else {
							c.setText(Flds[j].getFieldData());
						}
					}
				}
				c.setWidth(0);
				c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
				c.setId(Flds[j].ID);
				// The cell's AField carries row id, buyer, order id, row index, visible-column
				// index, photo flag and product code for the click handlers; ColN counts only the
				// columns actually shown.
				Flds[j].rowId = rowId;
				Flds[j].pokId = PokId;
				Flds[j].ordId = ordId;
				Flds[j].RowN = i;
				Flds[j].ColN = ColN++;
				Flds[j].Foto = Foto;
				Flds[j].tvrkod = tvrkod;
				c.setTag(Flds[j]);
				c.setBackgroundColor(Color.WHITE);
				// The price table's marker column takes no clicks; every other cell is selected by
				// a tap and acts on a long press.
				if (iT > 0 || j > 0) {
					c.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// A tap moves the highlight to this cell, records its row and column
							// for the search, and points CurFotoTv and the photo button at this
							// row's product.
							if (predTV != null) {
								predTV.setBackgroundColor(Color.WHITE);
							}
							predTV = (TextView) v;

							AField Fld = (AField) v.getTag();
							CurrColumn = Fld.ColN;
							CurrRow = Fld.RowN;
							v.setBackgroundColor(Color.LTGRAY);
							TableRow tr = (TableRow) v.getParent();
							CurFotoTv = (TextView) tr.getChildAt(0);
							GetTvrFoto(Fld.tvrkod);
						}
					});
					c.setLongClickable(true);
					c.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							AField Fld = (AField) v.getTag();
							CurrColumn = Fld.ColN;
							CurrRow = Fld.RowN;
							if (predTV != null) {
								predTV.setBackgroundColor(Color.WHITE);
							}
							predTV = (TextView) v;
							v.setBackgroundColor(Color.LTGRAY);
							TableRow tr = (TableRow) v.getParent();
							CurFotoTv = (TextView) tr.getChildAt(0);
							GetTvrFoto(Fld.tvrkod);
							// A long press selects the cell the same way. In column 12 it then
							// shows the cell's text as product information if non-blank; any other
							// column opens OrderEditer for this row's id under request code 4.
							if (CurrColumn == 12) {
								String fldDt = Fld.getFieldData().trim();
								if (!fldDt.equals("")) {
									Utils.showMessage("Информация к товару:",
											fldDt, _cont);
								}
							} else {
								Intent f = new Intent(_cont, OrderEditer.class);
								f.putExtra("PRCID", Fld.rowId);
								f.putExtra("POSTID", PostId);
								f.putExtra("POKID", PokId);
								f.putExtra("PRCTIP", PrcTip);
								startActivityForResult(f, 4);
							}
							return true;
						}
					});
				}
				c.setSingleLine(true);
				c.setEllipsize(TextUtils.TruncateAt.END);
				c.setLines(1);
				c.setHorizontallyScrolling(true);
				c.setMaxLines(1);
				// The first column gets no left margin and the others a 1 px gap, through which
				// the black row background shows as grid lines.
				if (j == 0) {
					params.setMargins(0, 1, 0, 0);
				} else {
					params.setMargins(1, 1, 0, 0);
				}

				row.addView(c, params);
			}
			row.setTag(RowV);
			// Kept current after each row, so setWidths sizes the last row added.
			_trLastRow[iT] = row;
			_aTable[iT].addView(row, new TableLayout.LayoutParams());
		}
	}

	/**
	 * Builds the heading row of table iT, skipping the same hidden columns as newAppendRows, and
	 * marks the sorted column with an arrow. Taps re-sort and long presses widen a column; a
	 * one-shot layout listener aligns both tables once the new row has real widths.
	 */
	private void setTitles(List<FieldHeader> titles, final int iT) {
		int rowSize = titles.size();
		_aHeadings[iT].removeAllViews();
		final TableRow row = new TableRow(this);
		row.setBackgroundColor(Color.BLACK);

		TableRow.LayoutParams params = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		for (int i = 0; i < rowSize; i++) {
			FieldHeader Fld_ = titles.get(i);
			if (iT > 0 || i > 0) {
				if (!Fld_.Visible) {
					continue;
				}
			}
			if (!Fld_.Vsbl) {
				continue;
			}
			TextView c = new TextView(this);
			c.setTypeface(null, Typeface.BOLD);
			c.setTextColor(Color.WHITE);
			c.setBackgroundColor(Color.DKGRAY);
			String title = Fld_.Header;
			// The arrow matches by field name against _order, so it follows the sort column across
			// reloads: a down arrow means ascending, an up arrow descending.
			if (Fld_.Name.equals(_order[iT])) {
				if (_increasing[iT]) {
					title += " \u2193";
				} else {
					title += " \u2191";
				}
			}
			// The price table's first heading shows F for the photo marker column and cannot be
			// tapped to sort.
			if (iT > 0 || i > 0) {
				c.setText(title);
			} else {
				c.setText("F");
			}
			c.setId(Fld_.GetId());
			c.setTag(Fld_);
			c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
			// Before layout getWidth returns 0, so Wdth starts at 0 and setWidths fills in the
			// measured width later.
			Fld_.Wdth = c.getWidth();
			if (iT > 0 || i > 0) {
				c.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String newOrder = ((TextView) v).getText().toString();
						String newOrder_ = ((FieldHeader) ((TextView) v).getTag()).Name;
						Utils.logD("newOrder: " + newOrder, _logging);
						// Tapping the sorted column flips its direction; tapping another column
						// sorts by it ascending. Both re-query the grid from the database.
						if (newOrder_.equals(_order[iT])) {
							_increasing[iT] = !_increasing[iT];
						} else {
							_order[iT] = newOrder_;
							_increasing[iT] = true;
						}
						fillDataTableWithArgs(iT);
						updateData(iT);
						Utils.logD("Sort by " + _order[iT] + " increasing = "
								+ _increasing[iT], _logging);
					}
				});
			}
			c.setLongClickable(true);
			// A long press doubles the heading's current width and copies it to the data row, so a
			// 60 px heading becomes 120 px; on the price table the marker column is excluded.
			if (iT == 0) {
				if (i > 0) {
					c.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {
							TextView vT = (TextView) v;
							TblNmr = 0;
							FieldHeader Fld_ = (FieldHeader) vT.getTag();
							if (vT != null) {
								Fld_.Wdth = vT.getWidth() * 2;
								vT.setWidth(Fld_.Wdth);
							}
							resize = true;
							setWidths(0);
							return true;
						}
					});
				}
			} else {
				c.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {
						TextView vT = (TextView) v;
						TblNmr = 1;
						FieldHeader Fld_ = (FieldHeader) vT.getTag();
						if (vT != null) {
							Fld_.Wdth = vT.getWidth() * 2;
							vT.setWidth(Fld_.Wdth);
						}
						resize = true;
						setWidths(1);
						return true;
					}
				});
			}
			if (i == 0) {
				params.setMargins(0, 1, 0, 0);
			} else {
				params.setMargins(1, 1, 0, 0);
			}
			row.addView(c, params);
		}
		// Together with the listener below, this makes only the first layout after this rebuild
		// trigger alignment.
		measured = false;
		TblNmr = iT;
		row.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						Utils.logD("onGlobalLayout", _logging);
						// The listener removes itself so it fires once for each rebuilt row.
						row.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						if (!measured) {
							setWidths(0);
							setWidths(1);
							measured = true;
						}
					}
				});
		// Kept so setWidths can read this row's heading cells later.
		_trHeadings[iT] = row;
		_aHeadings[iT].addView(_trHeadings[iT], new TableLayout.LayoutParams());
	}

	/**
	 * Filter, order panel and properties entries; the ids match the constants at the top of the
	 * class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_FILTER, 2, R.string.Filter);
		menu.add(0, MENU_ORDER, 7, R.string.Order);
		menu.add(0, MENU_PRPRTS, 9, "Prpperties");
		return true;
	}

	/**
	 * The filter entry starts the same FilterBuilder request as the Filter button. Properties
	 * opens PropertiesEditer under request code 6 with the current page size and price type.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case MENU_FILTER:
			Intent f = new Intent(_cont, FilterBuilder.class);
			f.putExtra("FILTER", _where[0]);
			f.putExtra("TABLE", _table);
			f.putExtra("FIND", "");
			f.putExtra("FINDFRWRD", 0);
			f.putExtra("MODE", 0);
			f.putExtra("POSTID", PostId);
			startActivityForResult(f, 2);
			handled = true;
			break;
		case MENU_ORDER:
			ShowHideOrder();
			handled = true;
			break;
		case MENU_PRPRTS:
			Intent prfrh = new Intent(_cont, PropertiesEditer.class);
			prfrh.putExtra("POSTID", PostId);
			prfrh.putExtra("POKID", PokId);
			prfrh.putExtra("POSTNAME", PrcNm);
			prfrh.putExtra("POKTIP", TipPok);
			prfrh.putExtra("POKKOD", AppSettings.getString(_cont, "POKKOD"));
			prfrh.putExtra("POKPSW", AppSettings.getString(_cont, "POKPSW"));
			prfrh.putExtra("PRCKOLSTR", Integer.toString(limit[0]));
			prfrh.putExtra("PRCTIP", PrcTip);
			startActivityForResult(prfrh, 6);
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Queries one page of table iT using its fixed condition, filter, sort, offset and limit, then
	 * rebuilds its headings and rows and applies column widths straight away. For the price table
	 * it also recomputes MaxPg.
	 */
	private void fillDataTableWithArgs(int iT) {

		String order = "";
		if (!_order[iT].equals("")) {
			// Column names are wrapped in brackets; the direction comes from _increasing for this
			// table.
			order = " order by [" + _order[iT];
			if (_increasing[iT]) {
				order += "] ASC";
			} else {
				order += "] DESC ";
			}
		}
		String tbl = iT == 0 ? "Price" : "OrderPrice";
		// Query arguments: offset, limit, supplier id, and a slot the query fills with the total
		// row count, read back below.
		int[] intval = new int[] { offset[iT], limit[iT], PostId, 0 };
		if (iT == 0) {
			_data = _db.getTableDataWithWhere(_cont, tbl, _whereId[iT]
					+ _where[iT], order, intval);
			// Pages = (count - 1) / limit + 1: 120 rows at 50 per page give 3 and 100 rows give 2;
			// no rows or a zero limit still give 1.
			MaxPg = (limit[iT] == 0 || intval[3] == 0 ? 0 : (intval[3] - 1) / limit[iT]) + 1;
			bPgLst.setText("->| № " + Integer.toString(MaxPg));
		} else {
			_dataOrd = _db.getTableDataWithWhere(_cont, tbl, _whereId[iT]
					+ _where[iT], order, intval);
		}

		Record[] records = iT == 0 ? _data : _dataOrd;

		// Headers are read again on every load and drive both the heading row and the column
		// choice.
		List<FieldHeader> LstFlds = _db.getFieldsHeaders(tbl, NPNSale.IdPrice,
				false);
		setTitles(LstFlds, iT);
		newAppendRows(records, iT, LstFlds);
		// Marks a resize pending for this table and resets the search start row; the direct
		// onWindowFocusChanged call runs setWidths at once.
		TblNmr = iT;
		resize = true;
		CurrRow = 0;
		onWindowFocusChanged(true);

		Utils.logD("where = " + _where[iT], _logging);
	}

	/**
	 * Routes results by request code. Code 4 from OrderEditer saves (result 2) or deletes (result
	 * 3) an order line and reloads the order grid, 2 applies a new filter, 6 reloads prices after
	 * a properties change, and 5 searches the current price page. Results without an intent are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Utils.logD("onActivityResult: " + resultCode, _logging);
		if (requestCode == 4 && resultCode == 2) {
			Bundle res = data.getExtras();

			// The local PrcId and PostId hide the fields, so the condition rebuilt below uses the
			// supplier the editor returned; a row id of 0 means nothing is saved.
			int PrcId = res.getInt("ID", 0);
			int PostId = res.getInt("POSTID", 0);
			float TvrKol = res.getFloat("KOL", 0);
			float Cena = res.getFloat("CENA", 0);
			int OrdId = res.getInt("ORDID", 0);
			int PokupId = res.getInt("POKUPID", 0);
			if (PrcId != 0) {
				_db.insertUpdateOrder(OrdId, PrcId, PostId, TvrKol, PokupId,
						Cena);
				_whereId[1] = "(ORDERID = 0) AND (STATUS = 0) AND (ID_POST = "
						+ Integer.toString(PostId) + ") AND (ID_POK = "
						+ Integer.toString(PokId) + ") ";
				fillDataTableWithArgs(1);
			}
		} else if (requestCode == 4 && resultCode == 3) {
			Bundle res = data.getExtras();
			int OrdId = res.getInt("ORDID", 0);
			int PrcId = res.getInt("PRCID", 0);
			// A delete needs an order id or a price row id; the condition here uses the activity's
			// own supplier.
			if (OrdId != 0 || PrcId != 0) {
				_db.insertDeleteOrder(OrdId, PrcId);
				_whereId[1] = "(ORDERID = 0) AND (STATUS = 0) AND (ID_POST = "
						+ Integer.toString(PostId) + ") AND (ID_POK = "
						+ Integer.toString(PokId) + ") ";
				fillDataTableWithArgs(1);
			}
		} else if (requestCode == 2) {
			Bundle res = data.getExtras();
			// The returned filter replaces the old one while the page offset is kept.
			_where[0] = res.getString("FILTER");
			Utils.logD("Filter returned: " + _where[0], _logging);
			fillDataTableWithArgs(0);
		} else if (requestCode == 6) {
			Utils.logD("PropertiesEditer returned: " + Integer.toString(resultCode), _logging);
			// Results 2 and 5 from the properties screen reload the price grid.
			if (resultCode == 2 || resultCode == 5) {
				fillDataTableWithArgs(0);
			}
		} else if (requestCode == 5 && resultCode == 5) {
			Bundle res = data.getExtras();
			String Find = res.getString("FIND");
			FindStr = Find;
			CurrColumn = res.getInt("COL");
			FindCaseSens = res.getInt("CASESENS") == 1;
			FindFirstStr = res.getInt("FIRST") == 1;
			FindForward = res.getInt("FORWARD") == 1;
			boolean From1 = res.getInt("FROM1") == 1;
			Utils.logD("Find returned: " + Find, _logging);
			// The options are stored even when the search text is blank; blank text then ends the
			// search.
			if (Find == null || Find.trim().equals("")) {
				return;
			}
			int rowSize = _data.length;
			if (rowSize == 0) {
				return;
			}
			int IdFnd = -1;
			// Search start: with FROM1 set, the first or last row depending on direction;
			// otherwise the selected row, clamped to the last row of the page.
			int i = From1 ? (FindForward ? 0 : rowSize - 1) : CurrRow;
			if (!From1 && CurrRow > rowSize - 1) {
				i = rowSize - 1;
			}
			while ((FindForward && i < rowSize) || (!FindForward && i >= 0)) {

				AField[] Flds = _data[i].getFields();
				// Compares field CurrColumn + 1 of each record, upper-casing both sides unless the
				// search is case-sensitive.
				String FldV = Flds[CurrColumn + 1].getFieldData();
				if (!FindCaseSens) {
					FldV = FldV.toUpperCase();
					Find = Find.toUpperCase();
				}

				IdFnd = FldV.indexOf(Find);
				if (IdFnd >= 0) {
					// In prefix mode only a match at position 0 counts: "AB" is found in "ABC" but
					// rejected in "XAB".
					if (FindFirstStr && IdFnd != 0) {
						IdFnd = -1;
					} else {
						break;
					}
				}

				if (FindForward) {
					i++;
				} else {
					i--;
				}
			}
			// A hit scrolls the grid to that row and highlights its cell CurrColumn + 1. A miss
			// reports the page number kept in bPgN's tag, since only the loaded page is searched.
			if (IdFnd >= 0 && i < rowSize) {

				TableRow tr = (TableRow) _aTable[0].getChildAt(i);
				TextView tv = (TextView) tr.getChildAt(CurrColumn + 1);
				SVdatagrid.scrollTo(tr.getLeft(), tr.getTop());
				if (predTV != null) {
					predTV.setBackgroundColor(Color.WHITE);
				}
				predTV = tv;
				tv.setBackgroundColor(Color.LTGRAY);
			} else {
				int PgN = (int) bPgN.getTag();
				Utils.showMessage("!!!", "На странице № " + Integer.toString(PgN) + " текст \"" + FindStr + "\" не найден !", _cont);
			}
		}
	}

	/**
	 * Dialog listener that shows a debug message for the positive button and ignores the others.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener {
		public void onClick(DialogInterface dialog, int clicked) {
			Utils.logD("Dialog: " + dialog.getClass().getName(), _logging);
			switch (clicked) {
			case DialogInterface.BUTTON_POSITIVE:
				Utils.showMessage("Debug", "Filter", _cont);
				break;
			}
		}
	}

}
