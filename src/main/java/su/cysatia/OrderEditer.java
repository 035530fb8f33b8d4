/*
 * Lets the user edit one order line and hands the outcome back to the calling activity through a
 * result Intent. onCreate reads the ids from the extras, loads the row with
 * NPNSale.database.getCurrentPriceRow, and fills the name, quantity, price and sum fields from it.
 * The plus and minus buttons change the quantity and recompute the sum from the price as typed. OK
 * returns result code 2 with the row's fields and the typed quantity; a confirmed delete returns
 * 3; cancel returns RESULT_CANCELED.
 */
package su.cysatia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import su.cysatia.utils.Utils;

public class OrderEditer extends Activity implements View.OnClickListener {

	private Context _cont;
	
	private boolean _logging;

	
	/**
	 * These ids stay 0 when the Intent has no extras, and are then passed to getCurrentPriceRow as
	 * zeros.
	 */
	private int prcid = 0;
	private int pokid = 0;
	private int postid = 0;
	private int PrcTip=0;
	
	
	/**
	 * Kept after onCreate because both the OK and the delete results read their ids and fields
	 * from this row.
	 */
	private CurPriceRow rw;
	private TextView tvr;
	private EditText etKol;
	private EditText etCena;
	private EditText etSum;
	private Button btnPls;
	private Button btnMns;
	private Button btnOk, btnCancel,btnDelOrder;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        _cont = this;
        _logging = Prefs.getLogging(_cont);

        Utils.logD("OrderEditer onCreate", _logging);

		

			
		setContentView(R.layout.order_editer);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Bundle.getInt gives 0 for a missing key, so an absent extra also ends up as 0.
			prcid = extras.getInt("PRCID");
			postid = extras.getInt("POSTID");
			pokid = extras.getInt("POKID");
			PrcTip= extras.getInt("PRCTIP");
		}

		rw = NPNSale.database.getCurrentPriceRow(prcid,pokid, postid,PrcTip); 

		tvr = (TextView) findViewById(R.id.OrderTvr);
		tvr.setText(rw.Name);

		etKol = (EditText) findViewById(R.id.KolOrder);
		etKol.setText(Float.toString(rw.Kol));
		etCena = (EditText) findViewById(R.id.CenOrder);
		etCena.setText(Float.toString(rw.Cena));
		etSum = (EditText) findViewById(R.id.SumOrder);
		// The initial sum is price times quantity, e.g. 2.5 * 4.0 shows "10.0".
		etSum.setText(Float.toString(rw.Cena * rw.Kol));

		btnPls= (Button)findViewById(R.id.KolPlus);
		btnPls.setOnClickListener(this);
		btnMns= (Button)findViewById(R.id.KolMinus); 
		btnMns.setOnClickListener(this);
		
		btnOk = (Button) findViewById(R.id.ButtonOk); 
		btnOk.setOnClickListener(this);
		btnCancel = (Button) findViewById(R.id.ButtonCancel);
		btnCancel.setOnClickListener(this);
		btnDelOrder = (Button) findViewById(R.id.ButtonDelOrder);
		btnDelOrder.setOnClickListener(this);
	}

	public void onClick(View btn) {
		if (btn.getId() == R.id.ButtonOk) {
			// An empty quantity counts as zero.
			float Kol=TextUtils.isEmpty(etKol.getText()) ? 0 : Float.parseFloat(etKol.getText().toString());

			// A zero or negative quantity shows a warning and leaves the editor open, so no result
			// is set.
			if(Kol<=0){
				Utils.showMessage("Предупреждение","Количество должно быть больше нуля !",_cont);
			}
			else{
			Intent in = new Intent();
			in.putExtra("ID", rw.PrcId);
			in.putExtra("POSTID", rw.PostId);
			in.putExtra("NAME", rw.Name);
			// The returned price is the loaded rw.Cena, and the quantity is the typed value.
			in.putExtra("CENA", rw.Cena);
			in.putExtra("KOL", Kol);
			in.putExtra("ORDID", rw.OrdId); 
			in.putExtra("KOD", rw.Kod);
            in.putExtra("POKUPID",rw.PokupId);
			// Code 2 marks a save, apart from 3 for a delete and RESULT_CANCELED for cancel.
			setResult(2, in);
			finish();
			}
		} 
		
		else if (btn.getId() == R.id.KolPlus) {
			
			if (!TextUtils.isEmpty(etKol.getText().toString())) {

				// For example, "3.0" becomes 4.0, and with a price of 1.5 the sum shows "6.0".
				float Kol = Float.parseFloat(etKol.getText().toString()) + 1;

				// The sum uses the price field as currently typed, so price edits show up in it; an
				// empty price counts as zero.
				float Sum = (TextUtils.isEmpty(etCena.getText()) ? 0 : Float.parseFloat(etCena.getText().toString())) * Kol;
				etSum.setText(Float.toString(Sum)); 
				etKol.setText(Float.toString(Kol));
			}
		}

		else if (btn.getId() == R.id.KolMinus) {
			
			if (!TextUtils.isEmpty(etKol.getText().toString())) {

				float Kol = Float.parseFloat(etKol.getText().toString());

				// Quantities below 1 are left as they are, e.g. 0.5 stays 0.5, so this button
				// never makes the quantity negative; the sum is still recomputed.
				if (Kol >= 1)
					Kol = Kol - 1;

				float Sum = (TextUtils.isEmpty(etCena.getText()) ? 0 : Float.parseFloat(etCena.getText().toString())) * Kol;
				etSum.setText(Float.toString(Sum)); 
				etKol.setText(Float.toString(Kol));
			}
		}
		else if (btn.getId() == R.id.ButtonDelOrder) {
			// Deletion happens only after the user confirms; the negative button leaves the editor
			// open.
			AlertDialog dialog = new AlertDialog.Builder(this)
					.setMessage("Вы действительно хотите удалить эту запись заказа ?")
					.setPositiveButton(R.string.Yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									//возвратим индетификаторы позиций и  заказа 
									Intent in = new Intent();
									 in.putExtra("ORDID", rw.OrdId); 
									 in.putExtra("PRCID", rw.PrcId);
									 
									 // Code 3 carries only ORDID and PRCID, which are enough for
									 // the caller to find the line to remove.
									 setResult(3, in);
									 
									finish();
								}
							})
					.setNegativeButton(R.string.No,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// User cancelled the dialog
								}
							}).show();
		}
		else if (btn.getId() == R.id.ButtonCancel) {
			// RESULT_CANCELED carries no data.
			setResult(RESULT_CANCELED, null);
			finish();
		}

	}

	/**
	 * Returns true exactly when Double.parseDouble accepts the string, e.g. "1.5" or "1e3"; "abc"
	 * returns false.
	 */
	public static boolean isNumeric(String str) {
		boolean Numeric = true;

		try {
			Double.parseDouble(str);
		} catch (NumberFormatException e) {
			Numeric = false;
		}

		return Numeric;
	}
}
