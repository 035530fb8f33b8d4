/*
 * Shows two linked grids for one supplier and buyer pair: a paged, sortable and filterable list of
 * orders (index 0) and, below it, the lines of whichever order was last tapped (index 1), where
 * the lines carry check boxes. onCreate reads the pair and the price name from the intent extras,
 * then fillDataTableWithArgs loads a table from the database, rebuilds its header with setTitles
 * and its rows with newAppendRows, and sizes the columns with setWidths once layout has measured
 * the header. Every paired field array is indexed by that table number, and the status spinner,
 * paging buttons, menu and filter result all reload table 0 by changing its offset or where
 * clauses. Checked order lines are written back to the database by the AddToOrder button.
 */
package su.cysatia;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import su.cysatia.types.AField;
import su.cysatia.types.Record;
import su.cysatia.utils.Utils;

/**
 * A single click listener serves every button on the screen, telling them apart by view id in
 * onClick, while grid cells and headers get their own anonymous listeners.
 */
public class OrdersList extends Activity implements View.OnClickListener
{
	private static final int MENU_FIRST_REC 	= Menu.FIRST;
	private static final int MENU_LAST_REC 		= Menu.FIRST + 1;
	private static final int MENU_FILTER		= Menu.FIRST + 2;
	private static final int MENU_ORDER			= Menu.FIRST + 6;

	/**
	 * Records from the last load of the orders list and of the order lines respectively, replaced
	 * on each fillDataTableWithArgs call.
	 */
	private Record[] 		_data;
	private Record[]		_dataOrd;
	/**
	 * These two-slot arrays share one convention: slot 0 belongs to the orders list and slot 1 to
	 * the lines of the selected order.
	 */
	private TableLayout[]	_aHeadings;
	private TableLayout[] 	_aTable;
	private TableRow[]		_trHeadings;
	private TableRow[]		_trLastRow;
	private Database		_db = null;
	private int				_fontSize;
	private int 			sourceType;
	private Context			_cont;
	private boolean 		_logging;
	private String			_table;
	/**
	 * The query text for a table is _whereId followed by _where, so _whereId holds the fixed
	 * supplier, buyer and status or order selection, while _where holds the user filter returned
	 * by FilterBuilder.
	 */
	protected String[] 		_where;
	protected String[]		_whereId = null;
	private boolean 		_showTip 			= false;
	private int				_maxWidth;
	/**
	 * Paging window for each table; offset[1] is never changed here, so the order lines always
	 * start from their first record.
	 */
	private int[]			offset;
	private int[]			limit;
	/**
	 * resize marks that column widths must be reapplied on the next focus call; measured keeps the
	 * layout listener in setTitles from applying widths more than once per header rebuild.
	 */
	private boolean			resize 		 		= false;
	private boolean			measured 	 		= false;
	private boolean[]		_increasing;					// Sort order
	protected String[] 		_order;					// Order column
	private int 			PokId 				= 0;
	private int 			PostId				= 0;
	/**
	 * Table whose widths onWindowFocusChanged reapplies, set by each load and by a long press on a
	 * header.
	 */
	private int				TblNmr				= 0;
	private int 			CurrRow 			= 0;
	private int 			CurrColumn 			= 0;
	/**
	 * Cell of the orders list currently highlighted in dark grey, restored to light grey when
	 * another cell is tapped.
	 */
	private TextView  		predTV 				= null;

	/**
	 * Page count from the last load of table 0, used by the PgLst button.
	 */
	private int				MaxPg 				= 0;

	private Button			AddToOrder, Cancel, bUp, bDwn;
	private ImageButton     ChekAll, ReChekAll, UnChekAll;
	private Spinner			spField;
	private LinearLayout 	LLOrder;
	private ScrollView 		SVdatagrid;
	private TextView   		tvDB;
	private HorizontalScrollView HSVOrder, HSVPrice;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Utils.logD("OrdersList onCreate", _logging);

		// The logging flag is read here, so anything logged before this line uses the field's
		// default of false.
		_logging = Prefs.getLogging(this);
		_fontSize = Prefs.getFontSize(this);

		setContentView(R.layout.orders_list);

		tvDB		  = (TextView) findViewById(R.id.TblToView);
		_aHeadings 	  = new TableLayout[2];
		_aTable    	  = new TableLayout[2];
		_where     	  = new String[2];
		_where[0]	  = "";
		_where[1]	  = "";
		_whereId       = new String[2];
		_whereId[0]	   = "";
		_whereId[1]	   = "";
		_order		   = new String[2];
		_increasing    = new boolean[2];
		offset			= new int[2];
		limit			= new int[2];
		_trHeadings    = new TableRow[2];
		_trHeadings[0] = null;
		_trHeadings[1] = null;
		_trLastRow 	   = new TableRow[2];
		_trLastRow[0]  = null;
		_trLastRow[1]  = null;
		_aHeadings[0] = (TableLayout) findViewById(R.id.headinggrid);
		_aHeadings[1] = (TableLayout) findViewById(R.id.headingorder);
		_aTable[0] = (TableLayout) findViewById(R.id.datagrid);
		_aTable[1] = (TableLayout) findViewById(R.id.dataorder);
		bUp	 = (Button) findViewById(R.id.PgUp);
		bDwn = (Button) findViewById(R.id.PgDwn);
		bUp.setOnClickListener(this);
		bDwn.setOnClickListener(this);
		bUp.setVisibility(View.GONE);
		bDwn.setVisibility(View.GONE);

		AddToOrder = (Button) findViewById(R.id.AddToOrder);
		AddToOrder.setOnClickListener(this);

		ChekAll = (ImageButton) findViewById(R.id.ChekAll);
		ChekAll.setOnClickListener(this);

		UnChekAll = (ImageButton) findViewById(R.id.UnChekAll);
		UnChekAll.setOnClickListener(this);

		ReChekAll = (ImageButton) findViewById(R.id.ReChekAll);
		ReChekAll.setOnClickListener(this);

		Cancel = (Button) findViewById(R.id.Cancel);
		Cancel.setOnClickListener(this);

		_cont 			= this;
		_maxWidth 		= Prefs.getMaxWidth(_cont);
		// Both tables get the same page size from preferences.
		limit[0] 		= Prefs.getPageSize(this);
		limit[1] 		= Prefs.getPageSize(this);
		LLOrder 		= (LinearLayout) 	 findViewById(R.id.LLOrder);
		HSVOrder 		= (HorizontalScrollView) findViewById(R.id.HSVOrder);
		HSVPrice 		= (HorizontalScrollView) findViewById(R.id.HSVPrice);
		SVdatagrid 		= (ScrollView) 	 findViewById(R.id.SVdatagrid);
		spField 		= (Spinner) 		 findViewById(R.id.OrderSPField);

		// Spinner positions match the status codes: position 0 shows every status above zero and
		// positions 1 to 5 select that exact STATUS value, the same codes newAppendRows turns back
		// into these labels.
		List<String> list = new ArrayList<String>();
		list.add("Все");
		list.add("Отправлен");
		list.add("Получен");
		list.add("Обработан");
		list.add("Отказ");
		list.add("Архив");

		ArrayAdapter<String> adField = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adField.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spField.setAdapter(adField);
		spField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// On selecting a spinner item
				int i = parent.getSelectedItemPosition();
				// A status picked on the screen starts from the first page; the first call, after
				// the start, keeps the page that onCreate restored.
				if(_whereId[0].startsWith("(STATUS")) offset[0] = 0;
				// For example position 3 gives "(STATUS = 3) AND (ID_POSTAVSHIK = 7) AND
				// (ID_POKUPATEL = 9)" when PostId is 7 and PokId is 9, and the orders list reloads
				// at the current offset.
				if(i == 0) {
					_whereId[0] = "(STATUS > 0) AND (ID_POSTAVSHIK = " + Integer.toString(PostId) + ") AND (ID_POKUPATEL = " + Integer.toString(PokId) + ")";
					fillDataTableWithArgs(0);
				}
				else {
					_whereId[0] = "(STATUS = " + Integer.toString(i) + ") AND (ID_POSTAVSHIK = " + Integer.toString(PostId) + ") AND (ID_POKUPATEL = " + Integer.toString(PokId) + ")";
					fillDataTableWithArgs(0);
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Without extras nothing is loaded and _db stays null, so the paging buttons and menu
		// actions depend on the activity always being started with them.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			sourceType = extras.getInt("type");
			Utils.logD("Opening database", _logging);
			_table = extras.getString("Table");
			_db = NPNSale.database;
			Utils.logD("Database open", _logging);
			PostId  = extras.getInt("POSTID");
			PokId   = extras.getInt("POKID");
			// Starting clause for the orders list; it begins with "(ID" rather than "(STATUS",
			// which the spinner listener relies on to keep a restored page offset on its first
			// call.
			_whereId[0] = "(ID > 0) AND (ID_POSTAVSHIK = " + Integer.toString(PostId) + ") AND (ID_POKUPATEL = " + Integer.toString(PokId) + ")";
			_order[0]  = "";
			_order[1]  = "";
			String PrcNm = extras.getString("PriceName");
			tvDB.setText("Заявки для " + PrcNm);
			// Only the orders list state is read back; its keys must match the ones written in
			// onSaveInstanceState.
			if(savedInstanceState != null)
			{
				Utils.logD("TableViewer RestoreInstanceState", _logging);
				offset[0] = savedInstanceState.getInt("PageOffset", 0);
				Utils.logD("Offset " + offset[0], _logging);
				_where[0] = savedInstanceState.getString("WhereClause");
				if(_where[0] == null) 		_where[0] = "";
				Utils.logD("_where " + _where[0], _logging);
				_order[0] = savedInstanceState.getString("Order");
				Utils.logD("_order " + _order[0], _logging);
				_increasing[0] = savedInstanceState.getBoolean("Increasing");
				Utils.logD("_increasing " + _increasing[0], _logging);
			}
			// The first load happens here, and the spinner's first selection callback then
			// replaces _whereId[0] with its status clause and loads again.
			updateButtons(true);
			fillDataTableWithArgs(0);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
		Utils.logD("TableViewer onSaveInstanceState", _logging);
		savedInstanceState.putBoolean("showTip"   , _showTip);
		// The first four keys are the ones onCreate reads, so renaming one needs both methods
		// changed; the keys ending in "Ord" hold the order lines state.
		savedInstanceState.putInt("PageOffset"	  , offset[0]);
		savedInstanceState.putString("WhereClause", _where[0]);
		savedInstanceState.putString("Order"	  , _order[0]);
		savedInstanceState.putBoolean("Increasing", _increasing[0]);

		savedInstanceState.putInt("PageOffsetOrd"	  , offset[1]);
		savedInstanceState.putString("WhereClauseOrd", _where[1]);
		savedInstanceState.putString("OrderOrd"	  , _order[1]);
		savedInstanceState.putBoolean("IncreasingOrd", _increasing[1]);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		Utils.logD("TableViewer onPause", _logging);
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		Utils.logD("TableViewer onDestroy", _logging);
		super.onDestroy();
	}

	@Override
	protected void onRestart() {
		Utils.logD("TableViewer onRestart", _logging);
		// The database reference is taken again from the shared NPNSale.database on restart, since
		// the activity keeps no connection of its own.
		_db = NPNSale.database;
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		int key = v.getId();
		// Each order line row is laid out by newAppendRows as a check box container at child 0,
		// then one TextView per visible field, so child 1 is the first visible field and children
		// 4 and 5 are the fourth and fifth.
		if(key == R.id.AddToOrder) {
			for(int i = 0; i < _aTable[1].getChildCount(); i++) {
				TableRow tr = (TableRow) _aTable[1].getChildAt(i);
				CheckBox cb = (CheckBox) ((LinearLayout) tr.getChildAt(0)).getChildAt(0);
				if(cb.isChecked()) {
					TextView tv = (TextView) tr.getChildAt(1);
					// The tag is the AField set in newAppendRows, whose rowId holds the integer
					// parsed from the record's first field.
					AField Fld = (AField) tv.getTag();
					int PrcId = Fld.rowId;
					TextView column4View = (TextView) tr.getChildAt(4);
					// Float.parseFloat throws NumberFormatException for text that is not a number,
					// and nothing here catches it, so a line whose quantity or price cell holds
					// non-numeric text stops the loop.
					float fKol =  Float.parseFloat(column4View.getText().toString());
					TextView column5View = (TextView) tr.getChildAt(5);
					float fPrice =  Float.parseFloat(column5View.getText().toString());
					// Each checked line is passed with a leading 0, its row id, the supplier, its
					// quantity, the buyer and its price; unchecked lines are skipped.
					_db.insertUpdateOrder(0, PrcId, PostId, fKol, PokId, fPrice);
				}
			}
			return;
		}
		// The check all, uncheck all and invert buttons walk the same row layout as AddToOrder and
		// only change the check boxes, without touching the database.
		if(key == R.id.ChekAll) {
			for(int i = 0; i < _aTable[1].getChildCount(); i++) {
				TableRow tr = (TableRow) _aTable[1].getChildAt(i);
				CheckBox cb = (CheckBox) ((LinearLayout) tr.getChildAt(0)).getChildAt(0);
				cb.setChecked(true);
			}
			return;
		}
		if(key == R.id.UnChekAll) {
			for(int i = 0; i < _aTable[1].getChildCount(); i++) {
				TableRow tr = (TableRow) _aTable[1].getChildAt(i);
				CheckBox cb = (CheckBox) ((LinearLayout) tr.getChildAt(0)).getChildAt(0);
				cb.setChecked(false);
			}
			return;
		}
		if(key == R.id.ReChekAll) {
			for(int i = 0; i < _aTable[1].getChildCount(); i++) {
				TableRow tr = (TableRow) _aTable[1].getChildAt(i);
				CheckBox cb = (CheckBox) ((LinearLayout) tr.getChildAt(0)).getChildAt(0);
				cb.setChecked(!cb.isChecked());
			}
			return;
		}
		if(key == R.id.Cancel) {
			finish();
			return;
		}
		if (key == R.id.PgDwn) {
			int childs = _aTable[0].getChildCount();
			Utils.logD("Table childs: " + childs, _logging);
			// The page only advances when the current page is full: with limit 20, a page of 20
			// rows moves the offset from 0 to 20, while a page of 13 rows leaves it unchanged.
			if(childs >= limit[0]) {
				offset[0] += limit[0];
				fillDataTableWithArgs(0);
			}
			Utils.logD("PgDwn:" + offset[0], _logging);
		}
		else if(key == R.id.PgUp) {
			// Going back is clamped at zero, so an offset of 10 with limit 20 becomes 0 instead of
			// -10.
			offset[0] -= limit[0];
			if(offset[0] < 0) offset[0] = 0;
			fillDataTableWithArgs(0);
		}
		else if(key == R.id.PgLst) {
			// MaxPg comes from the last load: with 45 records and limit 20 it is 45 / 20 + 1 = 3,
			// so the offset becomes (3 - 1) * 20 = 40.
			offset[0] = (MaxPg - 1) * limit[0];
			fillDataTableWithArgs(0);
		}
		else if(key == R.id.PgFrst) {
			offset[0] = 0;
			fillDataTableWithArgs(0);
		}
	}

	private void updateData(int iTbl) {
		try {
			// Exceptions from updating the buttons are logged and printed rather than passed to
			// the caller.
			updateButtons(true);
		} catch (Exception e) {
			Utils.logE(e.getLocalizedMessage(), _logging);
			e.printStackTrace();
		}
	}

	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		// fillDataTableWithArgs also calls this with true directly, so widths are reapplied after
		// every reload as well as when the window regains focus.
		if(hasFocus) {
			super.onWindowFocusChanged(hasFocus);
			if(resize) {
				setWidths(TblNmr);
			}
		}
	}

	private void setWidths(int iT) {
		if(_trLastRow[iT] != null) {
			// Header cell i is matched with data cell i of the last built row; because a
			// TableLayout column takes the width of its widest cell, widening one data row widens
			// the whole column.
			for(int i=0; i < _trHeadings[iT].getChildCount(); i++) {
				TextView vT = (TextView)_trHeadings[iT].getChildAt(i);
				// Skip the check box column of the order table
				if((iT == 1) && (i == 0))
					continue;
				FieldHeader Fld_ = (FieldHeader) vT.getTag();
				TextView vD = (TextView) _trLastRow [iT].getChildAt(i);
				if (vT != null && vD != null) {
					// Stored widths only grow: a header measured at 150 px with Wdth 120 raises
					// Wdth to 150, while one measured at 100 px keeps 120.
					if (vT.getWidth() > Fld_.Wdth)
						Fld_.Wdth = vT.getWidth();
					vD.setWidth(Fld_.Wdth);
				}
			}
		}
		resize = false;
	}

	private void updateButtons(boolean paging) {
		if(paging) {
			bUp.setVisibility(View.VISIBLE);
			bDwn.setVisibility(View.VISIBLE);
		}
		else {
			bUp.setVisibility(View.GONE);
			bDwn.setVisibility(View.GONE);
		}
	}

	private void newAppendRows(Record[] rows, int iT, List<FieldHeader> LstFlds) {
		// The table is cleared before the null and empty checks, so a load that returns no records
		// leaves an empty grid. The field count is taken from the first record and used for every
		// row.
		_aTable[iT].removeAllViews();

		if(rows == null)		return;
		int rowSize = rows.length;
		if(rowSize == 0)	return;
		int colSize = rows[0].getFields().length;
		Utils.logD("Columns: " + colSize, _logging);
		TableRow.LayoutParams params = new TableRow.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		for(int i=0; i < rowSize; i++) {
			TableRow row = new TableRow(this);
			// The first field of each record must be an integer id; it becomes the row's view id
			// and the rowId of every cell in the row, and Integer.parseInt throws if it is not.
			int rowId = Integer.parseInt(rows[i].getFields()[0].getFieldData());
			row.setId(rowId);
			row.setBackgroundColor(Color.BLACK);
			// Only the order lines table gets the leading check box container, which is why child
			// indices of its rows are one higher than the visible field index.
			if(iT > 0) {
				CheckBox cb = new CheckBox(this);
				LinearLayout LL = new LinearLayout(row.getContext());
				cb.setScaleX(0.6F);
				cb.setScaleY(0.6F);
				cb.setTextColor(Color.BLACK);
				cb.setBackgroundColor(Color.WHITE);
				cb.setTag(null);
				LL.setOrientation(LinearLayout.HORIZONTAL);
				LL.setPadding(-5, -5, -5, -5);
				RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				prms.width = 50;
				prms.height = 35;
				LL.setLayoutParams(prms);
				LL.addView(cb, prms);
				LL.setTag(null);
				row.addView(LL, params);
			}

			int ColN = 0;
			AField Flds[] = rows[i].getFields();
			for(int j=0; j < colSize; j++) {
				// A field whose visibility is null is hidden just like one marked false, and
				// hidden fields consume no ColN.
				if(Flds[j].getVisible () == null) continue;
				if(Flds[j].getVisible () == false) continue;
				TextView column = new TextView(this);
				column.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
				column.setTextColor(Color.BLACK);
				column.setBackgroundColor(Color.WHITE);
				if(_maxWidth > 0) column.setMaxWidth(_maxWidth);
				if(iT == 1) {
					// Field 13 of an order line holds seconds, multiplied by 1000 for Date; for
					// example "60" becomes 60000 ms. Text that fails to parse leaves 0, which
					// shows the epoch.
					if(j == 13) {
						long dt = 0;
						try {
							dt = Long.parseLong(Flds[13].getFieldData()) * 1000;
						}
						catch(Exception e) {
						}
						column.setText(DateFormat.format("yyyy-MM-dd HH:mm", new Date(dt)).toString());
					}
					else
						column.setText(Flds[j].getFieldData());
				}
				else {
					// Field 1 of an order is a status code: 1 to 5 use the same labels as the
					// spinner, and 0 or any other code falls back to the default label. A
					// non-numeric code makes Integer.parseInt throw.
					if (j == 1) { // Status
						int stts = Integer.parseInt(Flds[1].getFieldData());
						String statusStr = "Не отправлен";
						switch (stts) {
							case 1:
								statusStr = "Отправлен";
								break;
							case 2:
								statusStr = "Получен";
								break;
							case 3:
								statusStr = "Обработан";
								break;
							case 4:
								statusStr = "Отказ";
								break;
							case 5:
								statusStr = "Архив";
								break;
							default:
								break;
						}
						column.setText(statusStr);
					}
					else if (j == 2) {
						int stts = Integer.parseInt(Flds[1].getFieldData());
						String dateStr = "";
						// An order with status 5 shows a blank date; other statuses format field 2
						// as seconds in the same way as the order line timestamp.
						if (stts != 5) {
							long dt = 0;
							try {
								dt = Long.parseLong(Flds[2].getFieldData()) * 1000;
							}
							catch (Exception e) {
							}
							dateStr = DateFormat.format("yyyy-MM-dd HH:mm", new Date(dt)).toString();
						}
						column.setText(dateStr);
					}
					else
						column.setText(Flds[j].getFieldData());
				}
				// Width starts at 0 so that setWidths, driven by the header widths, decides how
				// wide each column ends up.
				column.setWidth(0);
				column.setId(Flds[j].ID);
				// RowN is the row's index within the current page and ColN the index among visible
				// fields, both read back by the cell click handler.
				Flds[j].rowId = rowId; Flds[j].pokId = PokId; Flds[j].RowN = i;
				Flds[j].ColN = ColN++;
				column.setTag(Flds[j]);
				column.setBackgroundColor (Color.LTGRAY);
				if(iT == 0) {
					column.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Tapping an order cell moves the highlight, then builds a clause for
							// the lines of that order (ORDERID equal to the row id) and reloads
							// table 1.
							if(predTV != null) predTV.setBackgroundColor (Color.LTGRAY);
							predTV = (TextView) v;
							v.setBackgroundColor (Color.DKGRAY);
							AField Fld = (AField) v.getTag();
							CurrColumn = Fld.ColN;
							CurrRow 	 = Fld.RowN;
							v.setBackgroundColor (Color.DKGRAY);
							_whereId[1] = "(ID_POST = " + Integer.toString(PostId) + ") AND (ID_POK = " + Integer.toString(PokId) + ") AND (ORDERID = " + Integer.toString(Fld.rowId) + ")";
							fillDataTableWithArgs(1);
						}});
				} else {
					column.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Class c = v.getClass();
							// Only a TextView cell or a whole row toggles the check box; the row's
							// container at child 0 is assumed to hold the CheckBox first.
							if(c.getName().equals("android.widget.TextView") || (c.getName().equals("android.widget.TableRow"))) {
								TableRow tr;
								if (c.getName().equals("android.widget.TextView"))
									tr = (TableRow) v.getParent();
								else
									tr = (TableRow) v;

								LinearLayout LL = (LinearLayout) tr.getChildAt(0);
								CheckBox cb = (CheckBox) LL.getChildAt(0);
								cb.setChecked(!cb.isChecked());
							}
						}
					});
				}
				column.setSingleLine();
				column.setEllipsize(TextUtils.TruncateAt.END);
				column.setLines(1);
				column.setHorizontallyScrolling(true);
				column.setMaxLines(1);
				if(j == 0)
					params.setMargins(0, 1, 0, 0);
				else
					params.setMargins(1, 1, 0, 0);
				row.addView(column, params);
			}
			// The last built row is the one setWidths resizes; with no records the earlier value
			// is kept.
			_trLastRow[iT] = row;
			_aTable[iT].addView(row, new TableLayout.LayoutParams());
		}
	}

	private void setTitles(List<FieldHeader> titles, int iT) {
		int rowSize = titles.size();
		_aHeadings[iT].removeAllViews();
		TableRow row = new TableRow(this);
		row.setBackgroundColor(Color.BLACK);
		TableRow.LayoutParams params = new TableRow.LayoutParams (LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The order lines header gets an extra "V" cell above the check box column so that header
		// and data cells keep the same child indices.
		if(iT > 0) {
			TextView c = new TextView(this);
			c.setTextColor(Color.WHITE);
			c.setBackgroundColor(Color.DKGRAY);
			c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			c.setTypeface(null, Typeface.BOLD);
			String title = "  V  ";
			c.setText(title);
			row.addView(c, params);
		}
		for(int i=0; i < rowSize; i++) {
			FieldHeader Fld_ = titles.get(i);
			if(!Fld_.Visible)
				continue;
			TextView column = new TextView(this);
			column.setTextColor(Color.WHITE);
			column.setBackgroundColor(Color.DKGRAY);
			column.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			column.setTypeface(null, Typeface.BOLD);
			String title = Fld_.Header;
			// The sort column is matched by field Name, and the arrow shows the direction: "↓" for
			// ascending and "↑" for descending.
			if(Fld_.Name.equals(_order[iT])) {
				if (_increasing[iT])
					title += " ↓";
				else
					title += " ↑";
			}
			column.setText(title);
			column.setId(Fld_.GetId());
			column.setTag(Fld_);
			// Read before any layout pass, this is usually 0, and setWidths later raises it to the
			// measured header width.
			Fld_.Wdth = column.getWidth();
			if(iT == 0) {
				column.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String newOrder = ((TextView) v).getText().toString();
						String newOrder_ = ((FieldHeader) ((TextView) v).getTag()).Name;
						Utils.logD("newOrder: " + newOrder, _logging);
						// Tapping the current sort column flips its direction; tapping another
						// column sorts by it ascending. Either way table 0 reloads.
						if (newOrder_.equals(_order[0])) {
							_increasing[0] = !_increasing[0];
						}
						else {
							_order[0] = newOrder_;
							_increasing[iT] = true;
						}
						fillDataTableWithArgs(0);
						updateData(0);
					}
				});
			}
			column.setLongClickable(true);
			if(iT == 0) {
				column.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						TextView vT = (TextView) v;
						TblNmr = 0;
						FieldHeader Fld_ = (FieldHeader) vT.getTag();
						if (vT != null) {
							// A long press doubles the column: a header 120 px wide becomes 240
							// px, and setWidths then carries 240 to the data cells.
							Fld_.Wdth = 2 * vT.getWidth();
							vT.setWidth(Fld_.Wdth);
						}
						resize = true;
						setWidths(0);
						return true;
					}});
			}
			else {
				column.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						TextView vT = (TextView) v;
						TblNmr = 1;
						FieldHeader Fld_ = (FieldHeader) vT.getTag();
						if (vT != null) {
							Fld_.Wdth = 2 * vT.getWidth();
							vT.setWidth(Fld_.Wdth);
						}
						resize = true;
						setWidths(1);
						return true;
					}});
			}
			if(i == 0)
				params.setMargins(0, 1, 0, 0);
			else
				params.setMargins(1, 1, 0, 0);
			row.addView(column, params);
		}
		// Reset so the listener below applies widths once after this header's layout. Each
		// listener removes itself after its first layout.
		measured = false;
		TblNmr = iT;
		row.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Utils.logD("onGlobalLayout", _logging);
				row.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				if (!measured) {
					setWidths(0);
					setWidths(1);
					measured = true;
				}
			}
		});
		// The stored header row is what setWidths pairs with the last data row, so it must be set
		// before rows are added.
		_trHeadings[iT] = row;
		_aHeadings[iT].addView(_trHeadings[iT], new TableLayout.LayoutParams());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, MENU_FIRST_REC, 0, R.string.First);
		menu.add(0, MENU_LAST_REC, 1, R.string.Last);
		menu.add(0, MENU_FILTER, 2, R.string.Filter);
		// The order item only consumes the selection; choosing it changes nothing.
		menu.add(0, MENU_ORDER, 7, R.string.Order);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case MENU_FIRST_REC:
			offset[0] = 0;
			fillDataTableWithArgs(0);
			return true;
		case MENU_LAST_REC:
			// The count uses the same clauses as the grid, and the offset is set to show the final
			// full page: with 45 records and limit 20 it becomes 25, showing records 26 to 45.
			int childs = _db.getNoOfRecords(_table, " AND " + _whereId[0] + _where[0]);
			Utils.logD("Records = " + childs, _logging);
			offset[0] = childs - limit[0];
			fillDataTableWithArgs(0);
			return true;
		case MENU_FILTER:
			Intent f = new Intent(_cont, FilterBuilder.class);
			// The whole _where array goes to FilterBuilder under request code 2, which
			// onActivityResult matches.
			f.putExtra("FILTER", _where);
			f.putExtra("TABLE", _table);
			startActivityForResult(f, 2);
			return true;
		case MENU_ORDER:
			return true;
		}
		return false;
	}

	private void fillDataTableWithArgs(int iT) {
		String order = "";
		// Only the orders list is sorted; the lines of an order are loaded in whatever order the
		// database returns them.
		if(iT == 0)
			if(!_order[iT].equals("")) {
				order = " order by [" + _order[iT];
				if (_increasing[iT])
					order += "] ASC";
				else order += "] DESC ";
			}
		String tbl = (iT == 0) ? "OrdersList" : "OrderPrice";
		// The fourth slot starts at 0 and, for the orders list, is read back after the call as a
		// record count to derive MaxPg.
		int[] intval = {offset[iT], limit[iT], PostId, 0};
		if(iT == 0) {
			_data   = _db.getTableDataWithWhere(_cont, tbl, _whereId[iT] + _where[iT], order, intval);
			// A limit of 0 would give MaxPg of 1 instead of dividing by zero.
			MaxPg = ((limit[0] == 0) ? 0 : intval[3] / limit[0]) + 1;
		}
		else
			_dataOrd = _db.getTableDataWithWhere(_cont, tbl, _whereId[iT] + _where[iT], order, intval);

		Record[] records = (iT == 0) ? _data : _dataOrd;
		// Headers are taken for the same table name and supplier, and setTitles must run before
		// newAppendRows so the header row exists when setWidths pairs the two.
		List<FieldHeader> LstFlds = _db.getFieldsHeaders(tbl, PostId, false);
		setTitles(LstFlds, iT);
		newAppendRows(records, iT, LstFlds);
		TblNmr = iT;
		// The columns are sized right after the rebuild instead of waiting for a later focus
		// change.
		resize = true;
		onWindowFocusChanged(true);

		Utils.logD("where = " + _where[iT], _logging);
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data)
	{
		// Only result code 2 from the filter screen counts; the returned filter replaces the
		// orders list filter and the list reloads at its current offset.
		if(requestCode == 2 && resultCode == 2) {
			_where[0] = data.getExtras().getString("FILTER");
			fillDataTableWithArgs(0);
		}
	}

	/**
	 * Handles a dialog's buttons: the positive one shows a debug message about the filter, and the
	 * negative one does nothing.
	 */
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{
		@Override
		public void onClick(DialogInterface dialog, int clicked)
		{
           Utils.logD("Dialog: " + dialog.getClass().getName(), _logging);

			switch(clicked)
			{
			case DialogInterface.BUTTON_POSITIVE: Utils.showMessage("Debug", "Filter", _cont); break;
			case DialogInterface.BUTTON_NEGATIVE:
				break;
			}
		}
	}
}
