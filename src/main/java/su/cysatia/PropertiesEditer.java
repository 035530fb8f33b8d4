/*
 * Edits how one client is linked to a supplier and which fields of its price list are shown, on
 * two panels of one screen. onCreate fills the controls from the launching intent's extras and
 * from the local client list, and the spinner listener refreshes them whenever a client is picked.
 * The Apply button checks the typed code against clients already in the list, then posts the code
 * and password in a background task that parses the XML reply, writes the supplier and client
 * records to the database and reloads the spinner. The Ok buttons return the chosen client or the
 * field-visibility changes to the caller through result codes and intent extras.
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import su.cysatia.utils.Utils;

public class PropertiesEditer extends Activity implements OnClickListener {

	/**
	 * Supplier id from the POSTID extra; it also selects which field headers the visibility panel
	 * loads and saves.
	 */
	private int prcid=0;
	/**
	 * Client id from the POKID extra; when it is positive it picks the spinner entry selected at
	 * start, otherwise the first entry is used.
	 */
	private int pokid=0;
	/**
	 * Code and password last posted to the server; the background task sets them and onPostExecute
	 * copies them into OldKod and oldPsw after a good reply.
	 */
	private  String PokKod_ = "";
	/**
	 * Code shown in the PokKod field; for client type 3 it holds the account value instead of the
	 * client code.
	 */
	private String OldKod = "";
	private  String Pasw_ = "";
	private String oldPsw = "";
	
    private EditText PokTelefon;
    private EditText PriceKolStrok;
    private EditText PokKod;
    private EditText Pasw;
    private EditText PokName;
    private EditText PokKontLico;

	private Spinner spSelPrc=null;
	private Spinner spSelPrcType=null;
    private TextView PostName;
	private LinearLayout LLselPrc=null;
	private LinearLayout LLPokName=null;
	private LinearLayout LLPokKod=null;
	/**
	 * Static, so the value outlives this activity instance; it is set from the POKTIP extra and
	 * replaced on every spinner selection, and decides which panels show (2 hides the price type
	 * selector, 4 shows name, contact and phone instead of code and password).
	 */
	private static int PokTip=0;
	private static int IdPok=0;
	/**
	 * The extras are read without a null check from here on, so the caller must supply POSTNAME,
	 * POKTIP, POKPSW, PRCKOLSTR and PRCTIP, and POKKOD unless the type is 4.
	 */
	@Override 
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    
		_cont = this;
		_logging = Prefs.getLogging(_cont);
		Utils.logD("PropertiesEditer onCreate",_logging);
        setContentView(R.layout.properties_editer);

    	Bundle extras=getIntent().getExtras(); 
		if (extras!=null){
			prcid=extras.getInt("POSTID");
			pokid=extras.getInt("POKID");
		}

	 	/** Кнопка отображаемые поля */
	 	_aTable = (TableLayout) findViewById(R.id.FldVsblList);
	 	
	 	btnVsblPrpts = (Button) findViewById(R.id.ButtonVsblPrpts);
	 	btnVsblPrpts.setOnClickListener(this);
	 	
	 	btnFldVsbl = (Button)findViewById(R.id.ButtonFldVsbl);
	 	btnFldVsbl.setOnClickListener(this);

	 	FldVsblButtonOk = (Button)findViewById(R.id.FldVsblButtonOk);
	 	FldVsblButtonOk.setOnClickListener(this);

	 	FldVsblButtonCancel = (Button)findViewById(R.id.FldVsblButtonCancel);
	 	FldVsblButtonCancel.setOnClickListener(this);

	 	ChekAll = (ImageButton) findViewById(R.id.ChekAll);
	 	ChekAll.setOnClickListener(this);
	 	UnChekAll = (ImageButton) findViewById(R.id.UnChekAll);
	 	UnChekAll.setOnClickListener(this);
	 	ReChekAll = (ImageButton) findViewById(R.id.ReChekAll);
	 	ReChekAll.setOnClickListener(this);

    	mnLt = (LinearLayout) findViewById(R.id.MainPrptrs);  
	 	fvLt = (LinearLayout) findViewById(R.id.LayoutFldVsbl);
		
	 	PostName =  (TextView) findViewById(R.id.PostName);
    	PostName.setText(extras.getString("POSTNAME"));
    	
    	PokName =  (EditText) findViewById(R.id.PokName);
    	PokKod =  (EditText) findViewById(R.id.PokKod);
    	LLPokName =  (LinearLayout) findViewById(R.id.LLPokName);
    	LLPokKod =  (LinearLayout) findViewById(R.id.LLPokKod);
    	PokTip = extras.getInt("POKTIP");
    	
    	PokKontLico =  (EditText) findViewById(R.id.PokKontLico);
    	PokTelefon =  (EditText) findViewById(R.id.PokTelefon);
    	
    	btnApply = (Button) findViewById(R.id.ButtonApply);
    	btnApply.setOnClickListener(this);
		
		Pasw = (EditText) findViewById(R.id.Password);
    	// Type 4 clients keep name, contact person and phone in app settings rather than in the
    	// extras; the Ok button writes them back under the same keys.
    	if (PokTip==4){
      	  	PokName.setText(AppSettings.getString(_cont, "POKNAME")); 
    		PokKontLico.setText(AppSettings.getString(_cont, "KONTLICO")); 
    		PokTelefon.setText(AppSettings.getString(_cont, "TELEF")); 
    		LLPokName.setVisibility(View.VISIBLE);
    		LLPokKod.setVisibility(View.GONE);
    	}else{
    		LLPokName.setVisibility(View.GONE);
    		OldKod = extras.getString("POKKOD").trim();
    		PokKod.setText(OldKod);
    		
    		Pasw.setText(extras.getString("POKPSW"));
    		LLPokKod.setVisibility(View.VISIBLE);
    	}
		// Read for every type, so POKPSW is needed even when the code row is hidden.
		oldPsw = extras.getString("POKPSW").trim();

    	btnOk = (Button) findViewById(R.id.ButtonOk);
    	btnOk.setOnClickListener(this);
    	btnCancel = (Button) findViewById(R.id.ButtonCancel);
    	btnCancel.setOnClickListener(this);

    	PriceKolStrok =  (EditText) findViewById(R.id.PriceKolStrok);
    	PriceKolStrok.setText(extras.getString("PRCKOLSTR").trim());
    		
    	LLselPrc = (LinearLayout) findViewById(R.id.LLselPrcTip);
    	// Same visibility rule the spinner listener applies, so the screen is right before any
    	// selection fires.
    	if (PokTip==2){
    		LLselPrc.setVisibility(View.GONE);
    	}else{
    		LLselPrc.setVisibility(View.VISIBLE);
    	}
   		
		spSelPrc=(Spinner)findViewById(R.id.SelectPrice);
		// Every known client; the spinner shows them with the Prices type's own string form.
		List<Prices> prcs = NPNSale.database.getKlientList();
		
		ArrayAdapter<Prices> adSelPrc = new ArrayAdapter<Prices>(this,android.R.layout.simple_spinner_item, prcs);
		adSelPrc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSelPrc.setAdapter(adSelPrc);
		// выбор связанного поставщику покупателя
		spSelPrc.setOnItemSelectedListener(new OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> spnnr, View v,
		            int arg2, long arg3) {
		        // Also runs for the selection made by setSelection below, so the code and password
		        // shown end up taken from the selected client, replacing the values set from the
		        // extras.
		        Prices Prc = (Prices) spnnr.getSelectedItem();
		        int idacc0=AppSettings.getInt(_cont, "PriceKlientId", 0);
				// Warns when the client whose prices are loaded (the PriceKlientId setting)
				// differs from the chosen one; the selection still goes ahead.
				if (idacc0!=Prc.IdAccount){
					Utils.showMessage("Обратите внимание !", 
							"В прайс загружены цены для клиента "+
									AppSettings.getString(_cont, "PriceKlientName"),
						_cont);
				}
		        
		        IdPok=Prc.ID;
		        PostName.setText(Prc.PokName);
		        PokTip=Prc.PokTip;
		        // For type 3 the account value is what the server takes as the code, and the
		        // duplicate check in onClick compares the same field.
		        if (PokTip==3){
		        	OldKod=Prc.PokAccount;
		        }else{
		           	OldKod=Prc.PokKod;
		        }
		        PokKod.setText(OldKod);
		        Pasw.setText(Prc.PokPsw);
		        
		    	if (PokTip==2){
		    		LLselPrc.setVisibility(View.GONE);
		    	}else{
		    		LLselPrc.setVisibility(View.VISIBLE);
		    	}
		        
		    	if (PokTip==4){
		    		LLPokName.setVisibility(View.VISIBLE);
		    		LLPokKod.setVisibility(View.GONE);
		    	}else{
		    		LLPokName.setVisibility(View.GONE);
		    		LLPokKod.setVisibility(View.VISIBLE);
		    	}
		    
		    }
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		});
     
		/** установить соответствующую позицию в списке  */
		int j=0;
		// Linear search by ID; if no entry matches, j stays 0 and the first client is selected.
		if (pokid>0){
		for (int i=0;i<prcs.size();i++){
			if (prcs.get(i).ID==pokid){
				j=i;
				break;
			}
		}
		}
		spSelPrc.setSelection(j);
		
		spSelPrcType=(Spinner)findViewById(R.id.SelectPriceType);
 		List<String> prcTypes = new ArrayList<String>();
		prcTypes.add("Оптовая цена");
		prcTypes.add("Специальная цена");
		prcTypes.add("Крупный опт");
	 // Инициализируем адаптер типами цен
		ArrayAdapter<String> adSelPrcType = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, prcTypes);
		adSelPrcType.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	// Соединяем адаптер с выпадающим списком
		spSelPrcType.setAdapter(adSelPrcType);
        // PRCTIP is used as a position in the three price types above, so it must be 0, 1 or 2.
        spSelPrcType.setSelection(extras.getInt("PRCTIP"));

        // Starting record built from the screen; a successful connect replaces it with the
        // server's reply.
        account = new Prices();
        account.Date=0L;
        account.PokKod=OldKod;
        account.PokPsw=Pasw.getText().toString();
        account.IDPOST=prcid;
        account.IDPOK=pokid;
        
	}
	
	
	/**
	 * Dispatches on the id of the clicked view; the first group handles the client panel, the
	 * later chain handles the field-visibility panel.
	 */
	@Override 
    public void onClick(View btn) {
		if (btn.getId() == R.id.ButtonCancel) {	    		  //выходим из редактирования
			setResult(RESULT_CANCELED, null);
			finish();
	    }	      
		else if (btn.getId() == R.id.ButtonApply) {	    		  //Обновить из базы
			// Index of an existing client with the same code, or -1 when there is none or the code
			// is "0".
			int j=-1;
			final String PkKd = PokKod.getText().toString().trim();
			// A code of "0" skips the duplicate search; ConnectKlient then asks for a code and
			// password in a dialog.
			if (!PkKd.trim().equals("0")){
				/** проверяем спсок подключенных контрагентов */
				for (int i=0;i<spSelPrc.getCount();i++){
					Prices Prc = (Prices)spSelPrc.getItemAtPosition(i);
		        	// An entry matches when it is not type 3 and its client code equals the input,
		        	// or when its account equals the input; the account is compared for all types.
		        	// Example: input "123" matches a type 1 entry with code "123" or any entry
		        	// with account "123".
		        	if (Prc.PokTip!=3 && Prc.PokKod.trim().equals(PkKd)){
		        		j=i;
		        		break;
		        	}else if (Prc.PokAccount.trim().equals(PkKd)){
		        		j=i;
		        		break;
		        	}
		        }
				
			}
			// A duplicate only asks for confirmation; Yes connects again and No does nothing.
			if (j>=0){
	        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        	builder.setMessage("Клиент с кодом "+PkKd+" уже подключен, подключить повторно ?")
    	 		.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener()
	    	    {
	             public void onClick(DialogInterface dialog, int whichButton)
	             {
	            	 ConnectKlient();
	             }
	    	 		} )
	    	    .setNegativeButton(R.string.No,new DialogInterface.OnClickListener()
	             {
	             public void onClick(DialogInterface dialog, int whichButton){
	             }
	             } ).show();
			}else 
				ConnectKlient();
	    	
	    	
	    }	      
		else if (btn.getId() == R.id.ButtonOk) {	    		  	//Возвращаем выбранного клиента
			// Returns the spinner's current client with result code 2; the row count text and the
			// price type position go back as typed, not stored here.
			Prices curKlnt = (Prices)spSelPrc.getSelectedItem();
		    Intent in=new Intent();in.putExtra("POSTID",curKlnt.IDPOST);
		    in.putExtra("POKUPID", curKlnt.IDPOK);in.putExtra("POSTDT",curKlnt.Date);
		    in.putExtra("POSTNM", curKlnt.PokName); in.putExtra("POKNM", curKlnt.Name);
		    in.putExtra("LOGIN", curKlnt.Login); in.putExtra("IDACCOUNT", curKlnt.IdAccount);
		    in.putExtra("PRCKOLSTR", PriceKolStrok.getText().toString());
		    in.putExtra("POKTIP", curKlnt.PokTip);
		    in.putExtra("PRCTIP", spSelPrcType.getSelectedItemPosition());
		    
		    // PokTip is the value of the last selection, so the settings are only saved when the
		    // chosen client is type 4.
		    if (PokTip==4){
		    	AppSettings.saveString(_cont, "POKNAME", PokName.getText().toString());
		      	AppSettings.saveString(_cont, "KONTLICO", PokKontLico.getText().toString());
		      	AppSettings.saveString(_cont, "TELEF", PokTelefon.getText().toString());
		    }
		    
		    setResult(2, in);finish();
	    	 
	    }
		
		// Looked up again on each click so both toggle buttons are in hand for the panel switches
		// below.
		btnVsblPrpts = (Button) findViewById(R.id.ButtonVsblPrpts);
		btnFldVsbl = (Button)findViewById(R.id.ButtonFldVsbl);
		if (btn.getId() == R.id.ButtonVsblPrpts) {	 //вернуться к свойствам клиента
					fvLt.setVisibility(View.GONE);
					mnLt.setVisibility(View.VISIBLE);
			 		btnVsblPrpts.setEnabled(false);
			 		btnFldVsbl.setEnabled(true);
		}
		if (btn.getId() == R.id.ButtonFldVsbl) {	 //перейти к набору полей
					/** Установка свойств определения отображаемых полей действия */
					mnLt.setVisibility(View.GONE);
					fvLt.setVisibility(View.VISIBLE);
			 		// Rebuilt from the database on every switch, so unsaved checkbox states from
			 		// an earlier visit are lost.
			 		items = NPNSale.database.getFieldsHeaders("Price",prcid,true);
			 		
			 		// One params object is shared: the header text gets a copy with a top margin
			 		// of 1, and the checkbox holders get the object itself with left and top
			 		// margins of 1.
			 		TableRow.LayoutParams params  = new TableRow.LayoutParams( 
		        		     TableRow.LayoutParams.WRAP_CONTENT, 
		        		     TableRow.LayoutParams.WRAP_CONTENT);

		        	
		        	FieldHeader Fld_ = null;
		    		//Изменяем размеры, стиль фона и текста в зависимости от предлагаемого списка полей
		        	int rowSize = items.size();
		        	_aTable.removeAllViews();
		        	// Only headers with Visible set get a row; the others stay in items untouched
		        	// and are saved back unchanged.
		        	for (int i = 0; i < rowSize; i++) {
		        		Fld_ = items.get(i);
		        			if (Fld_.Visible){
		        				TableRow row = new TableRow(this);
		        				row.setBackgroundColor(Color.BLACK);
		        				// The tag holds the FieldHeader so the Ok handler can write the
		        				// checkbox state back into it.
		        				row.setId(Fld_.IDF);
		        				row.setTag(Fld_);
   								TextView c = new TextView(this);
   								c.setTypeface(null, android.graphics.Typeface.BOLD);
   								c.setTextColor(Color.WHITE);
   								c.setBackgroundColor(Color.BLACK);
   								c.setText(Fld_.Header);
   								c.setId(Fld_.GetId());
   								c.setTag(Fld_);
   								c.setWidth(290);
   								c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
   		        				params.setMargins(0, 1, 0,0);
   								row.addView(c,new TableRow.LayoutParams(params));

   								// Each row must keep the text at child 0 and a LinearLayout at
   								// child 1 with the CheckBox as its only child, because the Ok and
   								// check-all loops cast by these positions.
   								CheckBox cb = new CheckBox(this);
   		        				LinearLayout LL = new LinearLayout(row.getContext());
   		        				cb.setChecked(Fld_.Vsbl);
   		        				cb.setBackgroundColor(Color.BLACK);
   		        				LL.setOrientation(LinearLayout.HORIZONTAL);
   		        				LL.setPadding(-1, -1, -1, -1);
   		        				RelativeLayout.LayoutParams prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
   		        				prms.width=130;
   		        				prms.height=30;
   		        				LL.setLayoutParams(prms);
   		        				LL.addView(cb,prms);
   		        				params.setMargins(1, 1, 0,0);
   		        				row.addView(LL,params);

		        				_aTable.addView(row, new TableLayout.LayoutParams());
		        			}
		        	}						
					
			 		
			 		btnVsblPrpts.setEnabled(true);
			 		btnFldVsbl.setEnabled(false);
		}
		if (btn.getId() == R.id.FldVsblButtonOk) {	 //Применить настройки отображения полей
			// Set when any checkbox differs from its header's stored Vsbl, which picks result code
			// 5 over 3.
			Boolean VsblChng=false;
		    Intent in=new Intent();
			TableRow tr;
			LinearLayout LL;
			CheckBox cb;
			FieldHeader Fld_=null;
	    	for (int i = 0; i < _aTable.getChildCount(); i++){
	    		tr= (TableRow) _aTable.getChildAt(i);
	     		Fld_ = (FieldHeader) tr.getTag(); 
    			LL = (LinearLayout) tr.getChildAt(1);
    			
    			cb = (CheckBox) LL.getChildAt(0);
    			// Example: a header stored as visible with its box cleared sets VsblChng, so the
    			// caller gets 5.
    			if (Fld_.Vsbl!=cb.isChecked())
    				VsblChng=true;
    			Fld_.Vsbl=cb.isChecked();
    			
	    	}
	    	// Saves the whole list, including headers that had no row.
	    	NPNSale.database.SetVsblHeaders(items,prcid);
	      	setResult(VsblChng?5:3, in);
	      	finish();
		}
      	else if (btn.getId() == R.id.FldVsblButtonCancel) {
      		setResult(RESULT_CANCELED, null);
      		finish();
      	}else if (btn.getId() == R.id.ChekAll) {
      		// The three check-all buttons change only the boxes on screen; nothing is saved until
      		// the panel's Ok is pressed.
      		LinearLayout LL;
      		TableRow tr;
      		CheckBox cb;
	    	for (int i = 0; i < _aTable.getChildCount(); i++){
	    		tr= (TableRow) _aTable.getChildAt(i);
    			LL = (LinearLayout) tr.getChildAt(1);
    			cb = (CheckBox) LL.getChildAt(0);
    			cb.setChecked(true);
	    	}

      	}
      	else if (btn.getId() == R.id.UnChekAll) {
      		LinearLayout LL;
      		TableRow tr;
      		CheckBox cb;
	    	for (int i = 0; i < _aTable.getChildCount(); i++){
	    		tr= (TableRow) _aTable.getChildAt(i);
    			LL = (LinearLayout) tr.getChildAt(1);
    			cb = (CheckBox) LL.getChildAt(0);
    			cb.setChecked(false);
	    	}
      	}
      	else if (btn.getId() == R.id.ReChekAll) {
      		LinearLayout LL;
      		TableRow tr;
      		CheckBox cb;
	    	for (int i = 0; i < _aTable.getChildCount(); i++){
	    		tr= (TableRow) _aTable.getChildAt(i);
    			LL = (LinearLayout) tr.getChildAt(1);
    			cb = (CheckBox) LL.getChildAt(0);
    			// Inverts each box on its own, so checked and unchecked boxes swap.
    			cb.setChecked(!cb.isChecked());
	    	}

      	}
      	
     
    }
	
	/**
	 * Only device connectivity is tested; the argument is not used. A code of "0" means no code is
	 * known yet, so the code and password are asked for first and copied into the screen fields
	 * before connecting.
	 */
	public void ConnectKlient(){
		if (!isOnline("http://crm.example/sale/getUser.php")){	
				Utils.showMessage("Сервер не доступен !",
						"Возможно отсутствует подключение к интернету !",
						_cont);
		}else{
			if (PokKod.getText().toString().trim().equals("0")){
				
		        LayoutInflater factory = LayoutInflater.from(this);
		        final View textEntryView = factory.inflate(R.layout.dialog, null);
		        final EditText input1 = (EditText) textEntryView.findViewById(R.id.PokKod);
		        final EditText input2 = (EditText) textEntryView.findViewById(R.id.Password);
		        
		        input1.setText("", TextView.BufferType.EDITABLE);
		        input2.setText("", TextView.BufferType.EDITABLE);
				
		        AlertDialog.Builder alert = new AlertDialog.Builder(this);

		        alert.setTitle("Праметры подключения:")
		        .setView(textEntryView)
		        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	// Filling the screen fields first matters because ConnectKlient_ reads the
		        	// code and password from them.
		        	PokKod.setText(input1.getText());
		        	Pasw.setText(input2.getText());
		        	ConnectKlient_();
		        }
		        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		          // Canceled.
		        }
		        });
		        alert.show();
		        
			}
			else{
				ConnectKlient_();	
			}
		}
	}
	
	
	/**
	 * Reads the screen fields into PokKod_ and Pasw_ and starts the background post; the list
	 * order ID_POST, KOD, PSWRD is relied on by doInBackground, which reads indices 1 and 2.
	 */
	public void ConnectKlient_(){
		Pasw_ =	Pasw.getText().toString();
		PokKod_ =	PokKod.getText().toString();
		// Blank input is replaced by fixed defaults, so the request always carries both values.
		if (PokKod_.trim().equals("")) PokKod_="<DEFAULT_KOD>";
		if (Pasw_.trim().equals("")) Pasw_="<DEFAULT_PASSWORD>";
	 		List<NameValuePair> vars = new ArrayList<NameValuePair>(); 
	 		vars.add(new BasicNameValuePair("ID_POST","1"));
	 		vars.add(new BasicNameValuePair("KOD",PokKod_));
	 		vars.add(new BasicNameValuePair("PSWRD",Pasw_));
	   		new PostDataSendClass().execute(vars);	
		}
	
   /**
    * True only when an active network exists and is connected; no request to the server is made
    * here.
    */
   public boolean isOnline(String stringUrl){
       ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
       NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

       return networkInfo != null && networkInfo.isConnected();
   }

	/**
	 * Orientation requested before the task locked it, put back when the task finishes or its
	 * Cancel button is pressed.
	 */
	private int prevOrientation;
  
	/** Запросить данные покупателя */
	private class PostDataSendClass extends AsyncTask<List<NameValuePair>, Integer, String> {
        /**
         * Created with the task, so each task has its own dialog; it is shown in onPreExecute and
         * closed in onPostExecute or by its Cancel button.
         */
        private final ProgressDialog pd = new ProgressDialog(PropertiesEditer.this);
        	
        /**
         * Posts the code and password as a UTF-8 form and turns the reply into database rows. It
         * returns "ERROR" when no response arrives, the body is empty, the body is an HTML page
         * containing ":ERROR:", or the reply has no "document" element, and otherwise the empty
         * string, which onPostExecute counts as success.
         */
        @Override
  	      protected String doInBackground(List<NameValuePair>... paramsto) {
  	    	String result="";
  	    	HttpParams params = new BasicHttpParams();
  	    	params.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
  	          HttpClient httpclient = new DefaultHttpClient(params);

  	    	HttpResponse response=null;
 
  	    	// Written from the worker thread into activity fields that onPostExecute reads after
  	    	// the task ends.
  	    	Pasw_ =	paramsto[0].get(2).getValue();
  	    	PokKod_ =	paramsto[0].get(1).getValue();
	 		String URLStr="http://crm.example/sale/getUser.php";
	 		HttpPost httppost = new HttpPost(URLStr);

  	    	httppost.setHeader("User-Agent","Mozilla/5.0 (compatible; MSIE 6.0; Windows; U; Windows NT 5.1; ru; rv:1.9.0.10) Gecko/2009042316 Firefox/3.0.10");
  	    	httppost.setHeader("Connection","Keep-Alive"); 
  	    	httppost.setHeader("Accept","text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"); 
  	    	httppost.setHeader("Content-Type","application/x-www-form-urlencoded");
  	    	httppost.setHeader("Accept-Language","ru,en-us;q=0.7,en;q=0.3");
  	    	httppost.setHeader("Accept-CharSet","utf-8;q=0.7,*;q=0.7");
  	    	httppost.setHeader("Referer","crm.example/sale");

  		        // Execute HTTP Post Request
  	    		List<BasicNameValuePair> vars = new ArrayList<BasicNameValuePair>(3);
  		    	// The form is rebuilt from the read values in the same order and names as in
  		    	// ConnectKlient_.
  		    	vars.add(new BasicNameValuePair("ID_POST","1"));	 		
  		    	vars.add(new BasicNameValuePair("KOD",PokKod_));	 		
  		    	vars.add(new BasicNameValuePair("PSWRD",Pasw_));	 		
  	  			try {
  	  					
  		        	// If the form cannot be encoded, the post goes out with no body and the reply
  		        	// decides the result.
  		        	UrlEncodedFormEntity entity = new UrlEncodedFormEntity(vars);
  		            entity.setContentEncoding(HTTP.UTF_8);
  		            entity.setContentType("application/x-www-form-urlencoded");
  		            httppost.setEntity(entity);
  		        
  		    	} catch (UnsupportedEncodingException e1) {
  		    		e1.printStackTrace();
  		    	}

  	  			try {
  	  				// Network and protocol failures are only printed; response stays null and the
  	  				// next check turns that into "ERROR".
  	  				response = httpclient.execute(httppost);
  				} catch (ClientProtocolException e) {
  					e.printStackTrace();
  				} catch (IOException e) {
  					e.printStackTrace();
  				}
  	  			// запрос не выполнен или отменен
  	  			if (response == null) return "ERROR";
  			    HttpEntity entity = response.getEntity();
  			    String answer = "";
  		        try {
  					answer = EntityUtils.toString(entity,"UTF-8");
  				} catch (ParseException e) {
  					e.printStackTrace();
  				} catch (IOException e) {
  					e.printStackTrace();
  				}

  	        // Both markers are needed: a page with only one of them is still parsed as XML.
  	        if (answer.length()>0)
	            	if (answer.toUpperCase().indexOf("<!DOCTYPE ")>=0 && answer.toUpperCase().indexOf(":ERROR:")>=0){
	            		result="ERROR";
	            	}else{
	            		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	            		// Entity references are kept as nodes instead of being replaced by their
	            		// text.
	            		factory.setExpandEntityReferences(false);
	            		DocumentBuilder builder = null;
	        			try {
	        				builder = factory.newDocumentBuilder();
	        			} catch (ParserConfigurationException e1) {
	        				e1.printStackTrace();
	        			}
	        			byte[] bytes=null;
	        			try {
	        				bytes = answer.getBytes("UTF-8");
	        			} catch (UnsupportedEncodingException e) {
	        				e.printStackTrace();
	        			}
		               InputStream is = new ByteArrayInputStream(bytes);
	        			Document dom = null;
	        			try {
	        				dom = builder.parse(is);
	        			} catch (SAXException e) {
	        				e.printStackTrace();
	        			} catch (IOException e) {
	        				e.printStackTrace();
	        			}
	        			// ответ не XML или без данных покупателя
	        			if (dom == null || dom.getElementsByTagName("document").getLength() == 0) return "ERROR";
	    			    Element root = dom.getDocumentElement();
	    	            // Only the first "document" element is read; its child elements are the
	    	            // client's fields.
	    	            NodeList items = root.getElementsByTagName("document").item(0).getChildNodes();
	    	            // Replaces the activity's account so onPostExecute can reselect the client
	    	            // by IdAccount.
	    	            account = new Prices();
	    	            GetAccount(account,items);
	                    	
	    	            /** Если остутствует покупатель - создаем и присваиваем ему данные выбранного поставщика, лог, псвр и тп */
	    	            NPNSale.database.insertUpdatePost(account.IDPOST, account.Name, account.Date);
	    	            // The supplier row goes first, keyed by the reply's supplier id and name
	    	            // with Date 0, then the client row.
	    	            NPNSale.database.insertUpdatePokup(account);
	    	               
	    	            // A type 3 reply must also hold an SpTP element; each StrSpTP child under
	    	            // it becomes a separate client row.
	    	            if (account.PokTip==3){
	    	            	items = root.getElementsByTagName("SpTP").item(0).getChildNodes();
	    	    	        for (int i = 0 ; i < items.getLength() ; i++){
	    	    	            final Node Chld1 = items.item(i);
	    	    	            String name = Chld1.getNodeName();
	    	    	            if (name.equalsIgnoreCase("StrSpTP")){
	    	    	            	Prices subAccount = new Prices();
	    	    	            	GetAccount(subAccount, Chld1.getChildNodes());
	    	    	            	// Sub-accounts are forced to type 3 and filed under the
	    	    	            	// parent's client id as their supplier id, whatever their own
	    	    	            	// elements say.
	    	    	            	subAccount.PokTip=3;
	    	    	            	subAccount.IDPOST=account.IDPOK;
	    	    	            	NPNSale.database.insertUpdatePokup(subAccount);
	    	    	            }
	    	    	        }
	    	            }
	            	}else
	            		result="ERROR";
  	        return result;
  	      }
        
        /**
         * Copies known child elements into the record by case-insensitive name and ignores the
         * rest. Text fields are trimmed, and a value equal to PustStr becomes an empty string. A
         * non-numeric value in a numeric element throws a RuntimeException wrapping the parse
         * error.
         */
        public void GetAccount(Prices account, NodeList items){
 	        String PustStr="~~~@@@~~~";
 	            try {
 	    	        for (int i = 0 ; i < items.getLength() ; i++) {
 	    	            final Node item = items.item(i);
 	    	            String name = item.getNodeName();
 	    	            String ndv = item.getTextContent();
 	    	            String S0;
 	    	            if (name.equalsIgnoreCase("ID_POST")) { 
 	    	            	account.IDPOST = Integer.parseInt(ndv);
 	    	            }else if (name.equalsIgnoreCase("ID_POK")) { 
 	      	            	account.IDPOK = Integer.parseInt(ndv);
 	    	            }else if (name.equalsIgnoreCase("LOGIN")) { 
 	    	            	S0 = ndv.trim();
 	                    	if (S0.equals(PustStr))
 	                    		account.Login="";
 	                    	else 
 	                    		account.Login=S0;
 	      	            }else if (name.equalsIgnoreCase("ID_ACCOUNT")) { 
 	      	            	account.IdAccount = Integer.parseInt(ndv);
 	    	            }else if (name.equalsIgnoreCase("POK_ACCOUNT")) { 
 	    	            	S0 = ndv.trim();
 	                    	if (S0.equals(PustStr))
 	                    		account.PokAccount="";
 	                    	else 
 	                    		account.PokAccount=S0;
 	      	            }else if (name.equalsIgnoreCase("TIP")) { 
 	      	            	account.PokTip = Integer.parseInt(ndv);
 	    	            }else if (name.equalsIgnoreCase("SOST_POK")) { 
 	      	            	account.PokStatus = Integer.parseInt(ndv);
 	    	            }else if (name.equalsIgnoreCase("POK_NAME")) { 
 	    	            	S0 = ndv.trim();
 	                    	if (S0.equals(PustStr))
 	                    		account.PokName="";
 	                    	else 
 	                    		account.PokName=S0;
 	      	            }else if (name.equalsIgnoreCase("POST_NAME")) { 
 	    	            	S0 = ndv.trim();
 	                    	if (S0.equals(PustStr))
 	                    		account.Name="";
 	                    	else account.Name=S0;
 	      	            }else if (name.equalsIgnoreCase("PSWRD")) { 
 	    	            	S0 = ndv.trim();
 	                    	if (S0.equals(PustStr))
 	                    		account.PokPsw="";
 	                    	else 
 	                    		account.PokPsw=S0;
 	    	            }else if (name.equalsIgnoreCase("KOD")) { 
 	    	            	S0 = ndv.trim();
 	                    	if (S0.equals(PustStr))
 	                    		account.PokKod="";
 	                    	else 
 	                    		account.PokKod=S0;
 	      	            };
 	    	        	
 	    	    	}
 	    		} catch (Exception e) {
 	    			throw new RuntimeException(e);
 	    		}
 	            // Always resets Date to 0 after filling, so no date from the reply is kept.
 	            account.Date=0L;
 		   	
 	}

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
		
			// Locks the current orientation so rotating the device does not recreate the activity
			// while the task runs, and keeps the screen on.
			prevOrientation = getRequestedOrientation();
			try {
				if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			} catch (Exception e){}
            pd.setMessage("Загрузка...");
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(true);
            // Not cancelable by back or outside touch; only its Cancel button stops the task, and
            // that button also restores orientation and the screen flag.
            pd.setCancelable(false);
            pd.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    setRequestedOrientation(prevOrientation);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    if( ! PostDataSendClass.this.isCancelled() ){
                    	PostDataSendClass.this.cancel(true);

                    }
                }
            });
            pd.setCanceledOnTouchOutside(false);
            
            pd.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if( pd.isShowing() ){
            	pd.dismiss();
            }
            // On success Apply is disabled, the client list is reloaded from the database and the
            // client with the reply's IdAccount is selected, so the listener refreshes the other
            // fields.
            if (!result.equals("ERROR")){
	              btnApply.setEnabled(false);

	        		/**  установить соответствующую позицию в списке */
	        		oldPsw=Pasw_;
	        		OldKod=PokKod_;
	    	 		List<Prices> prcs = NPNSale.database.getKlientList();
	    	 		ArrayAdapter<Prices> adSelPrc = new ArrayAdapter<Prices>(_cont,android.R.layout.simple_spinner_item, prcs);
	    	 		adSelPrc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    				spSelPrc.setAdapter(adSelPrc);
	    	        
	    			// Falls back to the first entry when no client has the reply's IdAccount.
	    			int j=0;
	    			for (int i=0;i<prcs.size();i++){
	    				if (prcs.get(i).IdAccount==account.IdAccount){
	    					j=i;
	    					break;
	    				}
	    			}
	    			spSelPrc.setSelection(j);
            	
            }else
            	PostName.setText("Подключение не доступно !");
			  // Runs for both outcomes, undoing what onPreExecute set.
			  try {
					 setRequestedOrientation(prevOrientation);
					 getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					 } catch (Exception e){}

    	}
	}	
  
 	/**
 	 * Field headers for the visibility panel, loaded when that panel opens and saved from it on
 	 * Ok.
 	 */
 	private List<FieldHeader> items;
 	/**
 	 * Client panel and field panel; only one is visible at a time, switched by the two toggle
 	 * buttons.
 	 */
 	private LinearLayout mnLt=null;
 	private LinearLayout fvLt=null;
	private Context _cont;
	private boolean _logging;
	
	private TableLayout _aTable;
	private Button btnVsblPrpts;
	private Button btnFldVsbl;
	private Button btnOk;
	private Button btnCancel;
	private Button btnApply;
	private Button FldVsblButtonOk;
	private Button FldVsblButtonCancel;

	private  ProgressDialog pDialog;
	
	private ImageButton ChekAll;
	private ImageButton UnChekAll;
	private ImageButton ReChekAll;

	/**
	 * Client record filled from the screen in onCreate and replaced by the background task with
	 * the server's reply.
	 */
	private Prices account = null;

}
