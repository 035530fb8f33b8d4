/*
 * Runs the start screen, which shows the chosen account and the date of its last price load and
 * offers three actions. Properties opens PropertiesEditer with the current settings and, when it
 * returns result 2, copies the chosen account into AppSettings. Renew runs PriceLoad, which
 * downloads and replaces that supplier's price and records its date. Open starts TableViewer with
 * the settings as extras. onCreate builds the Database and shares it through the static database
 * field, so this activity must be created before that field is used.
 */
package su.cysatia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import su.cysatia.utils.Decompress;
import su.cysatia.utils.Utils;

/**
 * The start: the current account, the renewal of its price and the way to the price.
 */
public class NPNSale extends Activity implements View.OnClickListener {

	/**
	 * A new helper replaces the old one each time this activity is created.
	 */
	public static Database database;
	/** PostId of the price on screen. */
	public static int IdPrice = 0;

	private TextView CurrKlntTxt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		database = new Database(this);
		CurrKlntTxt = (TextView) findViewById(R.id.CurrKlntTxt);
		findViewById(R.id.Properties).setOnClickListener(this);
		findViewById(R.id.Renew).setOnClickListener(this);
		findViewById(R.id.Open).setOnClickListener(this);
		showKlient();
	}

	private void showKlient() {
		// IDACCOUNT 0, which is also the value when it was never saved, means no account is
		// connected.
		if (AppSettings.getInt(this, "IDACCOUNT", 0) == 0) {
			CurrKlntTxt.setText("Клиент не выбран: подключите его в настройках");
		} else {
			CurrKlntTxt.setText("Прайс " + AppSettings.getString(this, "POKNM") + " для "
					+ AppSettings.getString(this, "POSTNM") + " от " + priceDate());
		}
	}

	private String priceDate() {
		// Each supplier has its own date key; for example, POSTID 7 reads PriceDate7. Before the
		// first load the date reads as empty.
		return AppSettings.getString(this, "PriceDate" + AppSettings.getInt(this, "POSTID", 0));
	}

	/** Rows per page of the current account. */
	private int rows() {
		try {
			// PRCKOLSTR is kept as text. An empty or non-numeric value falls back to the PageSize
			// preference, which is 20 unless set.
			return Integer.parseInt(AppSettings.getString(this, "PRCKOLSTR").trim());
		} catch (NumberFormatException e) {
			return Prefs.getPageSize(this);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.Properties) {
			Intent f = new Intent(this, PropertiesEditer.class);
			f.putExtra("POSTID", AppSettings.getInt(this, "POSTID", 0));
			f.putExtra("POKID", AppSettings.getInt(this, "POKUPID", 0));
			f.putExtra("POSTNAME", AppSettings.getString(this, "POSTNM"));
			f.putExtra("POKTIP", AppSettings.getInt(this, "POKTIP", 0));
			f.putExtra("POKKOD", AppSettings.getString(this, "POKKOD"));
			f.putExtra("POKPSW", AppSettings.getString(this, "POKPSW"));
			f.putExtra("PRCKOLSTR", Integer.toString(rows()));
			f.putExtra("PRCTIP", AppSettings.getInt(this, "PRCTIP", 0));
			// onActivityResult accepts only request code 1.
			startActivityForResult(f, 1);
		} else if (v.getId() == R.id.Renew) {
			// The download uses the saved account id; the supplier id is taken when PriceLoad is
			// built.
			new PriceLoad().execute(AppSettings.getInt(this, "IDACCOUNT", 0));
		} else if (v.getId() == R.id.Open) {
			// Remembers which supplier's price is on screen before TableViewer starts.
			IdPrice = AppSettings.getInt(this, "POSTID", 0);
			Intent f = new Intent(this, TableViewer.class);
			f.putExtra("POSTID", IdPrice);
			f.putExtra("POKID", AppSettings.getInt(this, "POKUPID", 0));
			f.putExtra("LOGIN", AppSettings.getString(this, "LOGIN"));
			f.putExtra("IDACCOUNT", AppSettings.getInt(this, "IDACCOUNT", 0));
			f.putExtra("ACCOUNT", AppSettings.getString(this, "ACCOUNT"));
			f.putExtra("PRCTIP", AppSettings.getInt(this, "PRCTIP", 0));
			f.putExtra("TIPPOK", AppSettings.getInt(this, "POKTIP", 0));
			f.putExtra("PRCKOLSTR", rows());
			f.putExtra("PriceName", AppSettings.getString(this, "POKNM"));
			f.putExtra("PriceDate", priceDate());
			startActivity(f);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 2 is taken; any other result leaves the settings unchanged.
		if (requestCode == 1 && resultCode == 2) {
			Bundle res = data.getExtras();
			for (String key : new String[] { "POSTID", "POKUPID", "IDACCOUNT", "POKTIP", "PRCTIP" }) {
				AppSettings.saveInt(this, key, res.getInt(key));
			}
			for (String key : new String[] { "POSTNM", "POKNM", "LOGIN", "PRCKOLSTR" }) {
				AppSettings.saveString(this, key, res.getString(key));
			}
			// The account text, code and password aren't in the result, so they are looked up in
			// Pokup by the returned account id. If none matches, the old values stay.
			for (Prices p : database.getKlientList()) {
				if (p.IdAccount == res.getInt("IDACCOUNT")) {
					AppSettings.saveString(this, "ACCOUNT", p.PokAccount);
					AppSettings.saveString(this, "POKKOD", p.PokKod);
					AppSettings.saveString(this, "POKPSW", p.PokPsw);
				}
			}
			showKlient();
		}
	}

	/** Downloads the current account's price archive, unpacks it and stores its rows. */
	private class PriceLoad extends AsyncTask<Integer, Void, String> {
		private final ProgressDialog pd = new ProgressDialog(NPNSale.this);
		/**
		 * Read on the main thread when the task is built, so the rows and date go to the supplier
		 * that was current when Renew was pressed.
		 */
		private final int postId = AppSettings.getInt(NPNSale.this, "POSTID", 0);

		@Override
		protected void onPreExecute() {
			pd.setMessage("Загрузка прайса...");
			// The dialog is not cancelable, so it stays until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(Integer... idAccount) {
			try {
				HttpResponse response = new DefaultHttpClient().execute(
						new HttpGet("http://crm.example/sale/getPrice.php?ID_ACCOUNT=" + idAccount[0]));
				// Any status other than 200 counts as a failed load, and null makes onPostExecute
				// show the error.
				if (response.getStatusLine().getStatusCode() != 200) {
					return null;
				}
				// The archive is unpacked into the app's private PRICE directory; an empty path is
				// treated as a failed load.
				String path = new Decompress(response.getEntity().getContent(),
						getDir("PRICE", MODE_PRIVATE).getPath(), pd).unzip();
				if (path.equals("")) {
					return null;
				}
				List<PriceRec> rows = new ArrayList<PriceRec>();
				BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
				for (String line; (line = in.readLine()) != null;) {
					// Blank lines are skipped. Splitting with limit -1 keeps trailing empty
					// fields, so a row whose last columns are empty still yields all 21 fields.
					if (!line.trim().equals("")) {
						rows.add(priceRec(line.split("\t", -1)));
					}
				}
				in.close();
				// Stored rows are replaced only after the whole file has parsed, so a bad line
				// leaves the old price in place.
				database.replacePrice(postId, rows);
				return DateFormat.format("yyyy-MM-dd kk:mm", new Date()).toString();
			} catch (Exception e) {
				Utils.logE(e.toString(), true);
				return null;
			}
		}

		@Override
		protected void onPostExecute(String date) {
			if (pd.isShowing()) {
				pd.dismiss();
			}
			if (date == null) {
				Utils.showMessage("Сервер не доступен !", "Прайс не загружен", NPNSale.this);
				return;
			}
			// On success, records which account and name the loaded price belongs to, and stores
			// its date under the supplier's own key.
			AppSettings.saveInt(NPNSale.this, "PriceKlientId", AppSettings.getInt(NPNSale.this, "IDACCOUNT", 0));
			AppSettings.saveString(NPNSale.this, "PriceKlientName", AppSettings.getString(NPNSale.this, "POKNM"));
			AppSettings.saveString(NPNSale.this, "PriceDate" + postId, date);
			showKlient();
		}
	}

	/** A row of the price file: the PriceRec fields in their order, tab-separated. */
	static PriceRec priceRec(String[] f) {
		// Fields are taken by position, 0 to 20. Empty numbers become null, and flags are true
		// only for exactly "1", so "0" or "" give false. A line with fewer than 21 fields throws.
		PriceRec r = new PriceRec();
		r.Id = toInt(f[0]);
		r.PstId = toInt(f[1]);
		r.NC = f[2];
		r.Hp = f[3];
		r.Gst = f[4];
		r.NG = f[5];
		r.P = f[6];
		r.Nm = f[7];
		r.Kmnt = f[8];
		r.Bp = toInt(f[9]);
		r.Cn = toFloat(f[10]);
		r.Cn0 = toFloat(f[11]);
		r.Cn1 = toFloat(f[12]);
		r.Vght = toFloat(f[13]);
		r.GrpPst = toInt(f[14]);
		r.HitPrdg = f[15].equals("1");
		r.Rsprdg = f[16].equals("1");
		r.CS = toInt(f[17]);
		r.FotoSize = toInt(f[18]);
		r.Del = f[19].equals("1");
		r.DP = toInt(f[20]);
		return r;
	}

	private static Integer toInt(String s) {
		// An empty field gives null, which is stored as NULL; any other text must parse, or
		// NumberFormatException is thrown.
		return s.equals("") ? null : Integer.valueOf(s);
	}

	private static Float toFloat(String s) {
		return s.equals("") ? null : Float.valueOf(s);
	}
}
