/*
 * A screen with two modes, chosen by the MODE extra. onCreate reads its starting state from intent
 * extras before setUpUI builds the views. In mode 0 it loads the field list for the given table
 * and POSTID from NPNSale.database and shows one table row per visible field, with a text box, two
 * checkboxes and a clear button. On OK it writes the row states back into those same FieldHeader
 * objects, saves them and returns an SQL LIKE condition with result code 2. In any other mode it
 * shows a search form over the same fields and, when btnAdd is pressed, returns the search
 * settings with result code 5. Cancel closes without setting a result.
 */
package su.cysatia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import su.cysatia.utils.Utils;

/**
 * Also acts as the click listener for OK, Clear, Cancel and, in search mode, btnAdd; onClick tells
 * them apart by view id.
 */
public class FilterBuilder extends Activity implements View.OnClickListener {

    private Context _cont;
    private Button btnOk, btnCancel, btnAdd;
    private EditText etValue, etSQL;
    private Spinner spField;
    private CheckBox ChBxCaseSens, ChkBxFirst;
    private TextView FilterLabel;
    /**
     * _sql starts from the FILTER extra and is only put into etSQL; _table picks which field list
     * setUpUI loads.
     */
    private String _sql = "", _table = "";
    private RadioGroup RdGrpFwrdBck, RdFwrdFromStr ;
    private RadioButton RdFwrd, RdFrom1;

    /**
     * Field list loaded in setUpUI; in mode 0 each row's tag is the same object from this list, so
     * the edits onClick makes reach items before it is saved.
     */
    private List<FieldHeader> items;
    private FieldHeader Header = null;
    private Button btnClear;
    /**
     * 0 selects the filter editor; any other value selects the search form.
     */
    private int Mode = 0;
    private TableLayout FilterList;
    private String FindStr = "";
    /**
     * Starting search settings, replaced from extras: FindForward 1 means the forward button is
     * ticked, and ColId above 0 selects spinner position ColId - 1.
     */
    private int FindForward = 1 ;
    private boolean FindCaseSens = true;
    private boolean FindFirstStr = true;
    private int ColId = 0;
    private boolean _logging;
    private HorizontalScrollView HSVFilterList;
    private TableRow TRCols;
    /**
     * measured makes the global-layout listener call setWidths only once; resize asks
     * onWindowFocusChanged to call it again.
     */
    private boolean measured = false;
    private boolean resize = false;
    private int PostId = 0;
    private TableRow _trLastRow;
    /**
     * EditText that currently has the white highlight; the focus listener turns the previous one
     * grey when another gains focus.
     */
    private EditText CurEdt = null;



    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        _cont = this;
        _logging = Prefs.getLogging(_cont);
        Utils.logD("FilterBuilder onCreate", _logging);
        setContentView(R.layout.filter_wizard);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            _table = extras.getString("TABLE");
            _sql = extras.getString("FILTER");
            Mode = extras.getInt("MODE", 0);
            FindStr = extras.getString("FINDSTR", "");
            // Missing int extras read as 0, so an intent without FINDFRWRD, CASESENS or FIRST
            // turns off forward search, case sensitivity and first-string. An intent with no
            // bundle at all keeps the field defaults (forward, both true).
            FindForward = extras.getInt("FINDFRWRD");
            FindCaseSens = extras.getInt("CASESENS") == 1;
            FindFirstStr = extras.getInt("FIRST") == 1;
            ColId = extras.getInt("COLUMN");
            PostId = extras.getInt("POSTID");
            // getString gives null for a missing FILTER key; this turns it into an empty string.
            if(_sql == null )
            _sql = "";
            Utils.logD("Filter loaded " + _sql, _logging);
            Utils.logD("Table loaded " + _table, _logging);}
        // Must run after the extras are read, because setUpUI uses _table, PostId, Mode, ColId and
        // the Find values.
        setUpUI();
    }

    public void onClick(View btn) {
        Intent in = new Intent();

        // In mode 0, OK copies each row back into its FieldHeader, saves the list and returns the
        // filter; in any other mode it only closes.
        if (btn.getId() == R.id.FilterButtonOk)
        {
            if(Mode == 0) {
               String filter = "";
               // Lowercasing uses Russian locale rules rather than the device default, so the
               // pattern text is the same whatever locale the device has.
               Locale russian = new Locale("RU");
               // Walks only the rows setUpUI added, one per visible field and in list order; items
               // for hidden fields keep their loaded values.
               for( int i = 0; i < FilterList.getChildCount(); i++ ) {
                    TableRow tr = (TableRow)FilterList.getChildAt(i);
                    FieldHeader Fld_ = (FieldHeader) tr.getTag();
                    // Child indexes 1, 2 and 3 must match the order in which setUpUI adds cells:
                    // header label, filter text, the Activ box wrapped in a LinearLayout, then the
                    // OtPervogo box wrapped the same way.
                    EditText et = (EditText) tr.getChildAt(1);
                    Fld_.FilterStr = et.getText().toString().trim();
                        LinearLayout LL = (LinearLayout)tr.getChildAt(2);
                        CheckBox cb = (CheckBox)LL.getChildAt(0);
                        Fld_.Activ = cb.isChecked();
                        LL = (LinearLayout)tr.getChildAt(3);
                        cb = (CheckBox)LL.getChildAt(0);
                        Fld_.OtPervogo = cb.isChecked();
                   // Each kept row adds its own " AND (...)" term, so filter stays empty when nothing
                   // qualifies. For column NAME, text "Abc" and OtPervogo off, the term is " AND
                   // (NAME0 LIKE '%abc%')"; with OtPervogo on it is " AND (NAME0 LIKE 'abc%')".
                   if (!Fld_.Visible || !Fld_.Activ  || Fld_.FilterStr.trim().equals("")) continue;
                   // кавычки в тексте фильтра удваиваются для SQL-литерала
                   filter = filter + " AND " + "(" + (Fld_.Name.trim().equals("NAME") ? "NAME0" : Fld_.Name) + " LIKE '" +
                        (Fld_.OtPervogo ? "" : "%") + Fld_.FilterStr.trim().toLowerCase(russian).replace("'", "''")  + "%')";
               }
               // Runs after the loop so the saved objects carry the text and box states just
               // copied from the rows, including texts whose Activ box was left unticked.
               NPNSale.database.SetFilterHeaders(items, PostId);
               in.putExtra("FILTER", filter);
               // Result code 2 marks a filter reply; FILTER holds the joined terms, or an empty
               // string when no row qualified.
               this.setResult(2, in);
            }
            finish();
        }
        else if (btn.getId() == btnAdd.getId())
        {
            // Search reply with result code 5: COL is the 0-based spinner position, and each
            // option is sent as 1 when its control is ticked, otherwise 0.
            Utils.logD("Find " + etValue.getEditableText().toString(),_logging);
            in.putExtra("FIND", etValue.getEditableText().toString());
            in.putExtra("COL", spField.getSelectedItemPosition());
            in.putExtra("CASESENS", ChBxCaseSens.isChecked() ? 1 : 0);
            in.putExtra("FIRST", ChkBxFirst.isChecked() ? 1 : 0);
            in.putExtra("FORWARD", RdFwrd.isChecked() ? 1 : 0);
            in.putExtra("FROM1", RdFrom1.isChecked() ? 1 : 0);

            this.setResult(5, in);
            finish();
        }
        else if (btn.getId() == R.id.FilterButtonClear)
        {
            // Clear in mode 0 only unticks the Activ boxes and keeps the typed text, so a
            // following OK builds an empty filter but still saves the texts; in search mode it
            // empties the search text instead.
            if(Mode == 0) {
                for( int i = 0; i < FilterList.getChildCount(); i++ ) {
                    TableRow tr = (TableRow)FilterList.getChildAt(i);
                    LinearLayout LL = (LinearLayout)tr.getChildAt(2);
                    CheckBox cb = (CheckBox)LL.getChildAt(0);
                    cb.setChecked(false);
                }}
            else etValue.setText("");
        }
        else if (btn.getId() == R.id.FilterButtonCancel)
        {
            // закрываем Activity
            finish();
        }
    }

    /**
     *
     * Инициализация контролов
     */
    private void setUpUI()
    {
        etValue = (EditText) findViewById(R.id.FilterETValue);
        etSQL = (EditText) findViewById(R.id.FilterQuery);
        spField = (Spinner) findViewById(R.id.FilterSPField);
        btnAdd = (Button) findViewById(R.id.FilterBTNAdd);
        btnOk = (Button) findViewById(R.id.FilterButtonOk);
        // Only OK, Clear and Cancel get this listener here; btnAdd gets it later, and only in
        // search mode.
        btnOk.setOnClickListener(this);
        btnClear = (Button) findViewById(R.id.FilterButtonClear);
        btnClear.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.FilterButtonCancel);
        btnCancel.setOnClickListener(this);

        HSVFilterList = (HorizontalScrollView) findViewById(R.id.HSVFilterList);
        FilterList = (TableLayout) findViewById(R.id.FilterList);
        FilterLabel = (TextView) findViewById(R.id.FilterLabel);

        RdGrpFwrdBck = (RadioGroup) findViewById( R.id.RdGrpFwrdBck);
        RdFwrdFromStr = (RadioGroup) findViewById( R.id.RdFwrdFromStr);
        RdFwrd = (RadioButton) findViewById( R.id.RdFwrd);
        RdFrom1 = (RadioButton) findViewById( R.id.RdFrom1);
        ChBxCaseSens = (CheckBox)findViewById(R.id.ChBxCaseSens);
        ChkBxFirst = (CheckBox) findViewById(R.id.СhkBxFirst);

        // Таблица свойств полей
        items = NPNSale.database.getFieldsHeaders(_table, PostId, true ) ;
        // Mode 0 builds the editor table from items; every other mode uses the same list as
        // spinner entries.
        if(Mode == 0 ) {
            TRCols = (TableRow)findViewById(R.id.TRCols);
            measured = false;
            // The listener stays registered and fires on every layout pass, so measured limits
            // setWidths to the first pass, after TRCols cells have their laid-out widths.
            TRCols.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Utils.logD("onGlobalLayout", _logging);
                    if(!measured) {
                        setWidths();
                        measured = true;
                    }
                }
            });

            FilterLabel.setText("Установите фильтры для полей");
            // Hides the search controls that the other mode uses.
            ChBxCaseSens.setVisibility(View.GONE);
            ChkBxFirst.setVisibility(View.GONE);
            RdGrpFwrdBck.setVisibility(View.GONE);
            RdFwrdFromStr.setVisibility(View.GONE);
            btnAdd.setVisibility(View.GONE);
            etSQL.setVisibility(View.GONE);
            etValue.setVisibility(View.GONE);
            spField.setVisibility(View.GONE);

            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                                                                     TableRow.LayoutParams.WRAP_CONTENT);

            int rowSize = items.size();
            for (int i = 0; i < rowSize; i++)
            {
            FieldHeader  Fld_ = items.get(i);
                // Hidden fields get no row, so a row's index in FilterList can differ from its
                // item's index in items.
                if( !Fld_.Visible ) continue;
                TableRow row = new TableRow(this);
                row.setBackgroundColor(Color.BLACK);
                // The row's tag is the FieldHeader itself, which onClick casts back to update in
                // place.
                row.setId(Fld_.IDF);
                row.setTag(Fld_);

                TextView c = new TextView(this);
                c.setTextAppearance(this, 1);
                c.setTextColor(Color.WHITE);
                c.setBackgroundColor(Color.BLACK);
                c.setText(Fld_.Header);
                c.setId(Fld_.GetId());
                c.setTag(Fld_);
                c.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                params.setMargins(0, 1, 0, 0);
                row.addView(c, params);

                EditText et = new EditText(this);
                // The checkbox is created before the EditText is set up so it can be stored as the
                // EditText's tag and given to the Watcher; the X button later finds it through
                // that tag.
                CheckBox cb = new CheckBox(this);
                et.setTag(cb);
                et.setCursorVisible(true);
                et.requestFocus();
                // The focus flag is ignored: when the highlighted box loses focus nothing changes,
                // and when another box gains focus the old one returns to light grey and the new
                // one turns white.
                et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        EditText vv = (EditText)view;
                        if (CurEdt != vv ) {
                            if(CurEdt != null) {
                                CurEdt.setBackgroundColor(Color.LTGRAY);
                            }
                            CurEdt = vv;
                            CurEdt.setBackgroundColor(Color.WHITE);
                        }

                    }
                });
                // From now on, typing ticks the Activ box when the text is non-blank and unticks
                // it when the text is blank.
                et.addTextChangedListener(new Watcher(cb));
                et.setTextAppearance(this, 1);
                et.setTextColor(Color.BLACK);
                et.setBackgroundColor(Color.LTGRAY);
                et.setHint("Введите текст фильтра");
                et.setText(Fld_.FilterStr);
                et.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12);
                // Width and height here are raw pixels, not dp, unlike the 12 dip text size.
                et.setWidth(170);
                et.setHeight(30);
                et.setPadding(-1,-1,-1,-1);
                params.setMargins(1, 1, 0, 0);
                row.addView(et, params);

                // The Activ box sits inside a LinearLayout, which is why onClick reads it as child
                // 0 of the row's cell at index 2.
                LinearLayout LL = new LinearLayout(row.getContext());
                cb.setScaleX(0.8F);
                cb.setScaleY(0.8F);
                // The setText above already fired the Watcher; this line replaces that text-based
                // state with the stored Activ value.
                cb.setChecked(Fld_.Activ);
                cb.setBackgroundColor(Color.BLACK);
                LL.setOrientation(LinearLayout.HORIZONTAL);
                LL.setPadding(-1,-1,-1,-1);

                RelativeLayout.LayoutParams prms;
                prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                prms.width = 60;
                prms.height = 30;
                LL.setLayoutParams(prms);
                LL.addView(cb, prms);
                params.setMargins(1, 1, 0, 0);
                row.addView(LL, params);

                // The cell at index 3 holds the OtPervogo box, built the same way as the Activ box
                // but 120 pixels wide.
                CheckBox cb0 = new CheckBox(this);
                LinearLayout LL0 = new LinearLayout(row.getContext());
                cb0.setScaleX(0.8F);
                cb0.setScaleY(0.8F);
                cb0.setChecked(Fld_.OtPervogo);
                cb0.setBackgroundColor(Color.BLACK);
                LL0.setOrientation(LinearLayout.HORIZONTAL);
                LL0.setPadding(-1,-1,-1,-1);

                RelativeLayout.LayoutParams prms0;
                prms0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                prms0.width = 120;
                prms0.height = 30;
                LL0.setLayoutParams(prms0);
                LL0.addView(cb0, prms0);
                params.setMargins(1, 1, 0, 0);
                row.addView(LL0, params);

                Button btn = new Button(this);
                btn.setText(" X ");
                // The button reaches its EditText through its tag, and the checkbox through the
                // EditText's tag. Emptying the text already unticks cb through the Watcher, and
                // the explicit setChecked(false) does the same again.
                btn.setTag(et);
                btn.setScaleY(0.7F);
                btn.setScaleX(0.7F);
                btn.setPadding(-1,-1,-1,-1);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Button btn = (Button)v;
                        EditText et = (EditText)btn.getTag();
                        et.setText("");
                        CheckBox cb= (CheckBox)et.getTag();
                        cb.setChecked(false);
                    }
                });

                LinearLayout LL1= new LinearLayout(row.getContext());
                LL1.setOrientation(LinearLayout.HORIZONTAL);
                LL1.setPadding(-1,-1,-1,-1);

                prms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                prms.width = 60;
                prms.height = 30;
                LL1.setLayoutParams(prms);
                LL1.addView(btn, prms);
                // Added as the fifth cell, after the four cells that onClick reads by index.
                row.addView(LL1, params);
                FilterList.addView(row, new TableLayout.LayoutParams());
            }
         }
        else {
                etSQL.setText(_sql);
                // Search mode: the spinner lists items by Header, which FieldHeader.toString
                // returns.
                ArrayAdapter<FieldHeader> adField = new ArrayAdapter<FieldHeader>(this,
                        android.R.layout.simple_spinner_item, items);
                adField.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spField.setAdapter(adField);

                // Keeps Header in step with the spinner; the reply itself sends the selected
                // position instead.
                spField.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> spnnr, View v, int arg2, long arg3) {
                        Header = (FieldHeader) spnnr.getSelectedItem();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }
                });


                // For example, COLUMN 3 selects position 2; 0 or a missing COLUMN selects position
                // 0.
                spField.setSelection(ColId > 0 ? ColId - 1 : 0);
                btnAdd.setOnClickListener(this);
                btnAdd.setText(R.string.FindString);
                etSQL.setVisibility(View.GONE);
                // INVISIBLE keeps OK's space in the layout, while GONE removes the other views
                // from it.
                btnOk.setVisibility(View.INVISIBLE);
                HSVFilterList.setVisibility(View.GONE);
                ChkBxFirst.setChecked( FindFirstStr );
                ChBxCaseSens.setChecked(FindCaseSens);
                etValue.setText(FindStr);
                RadioButton RdBck = (RadioButton)findViewById(R.id.RdBck);
                // FINDFRWRD 1 ticks the forward button; any other value ticks RdBck.
                if(FindForward == 1)
                {

                    RdFwrd.setChecked(true);
                    RdBck.setChecked(false);
                }
                else {
                    RdFwrd.setChecked(false);
                    RdBck.setChecked(true);
                }
                RadioButton RdFromCur = (RadioButton)findViewById(R.id.RdFromCur) ;
                // A non-blank previous search string ticks RdFromCur; an empty or whitespace-only
                // one ticks RdFrom1.
                if( !FindStr.trim().isEmpty()) {
                    RdFromCur.setChecked(true);
                    RdFrom1.setChecked(false);
                }
                else {
                    RdFromCur.setChecked(false);
                    RdFrom1.setChecked(true);
                }
            }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Acts only when the window gains focus, running setWidths again if resize is set.
        if(hasFocus) {
            Utils.logD("onWindowsFocusChange " + resize, _logging);
            super.onWindowFocusChanged(hasFocus);
            if(resize)
                setWidths();
        }
    }

    /**
     * Copies each header cell's width in TRCols to the cell at the same index in _trLastRow.
     * Nothing is copied while _trLastRow is null, and resize is cleared in every case. getChildAt
     * returns null past the end of a row, so indexes a shorter row lacks are skipped.
     */
    private void setWidths() {
        if( _trLastRow != null) {
            for( int i = 0; i < TRCols.getChildCount(); i++ ) {
                TextView vT = (TextView)TRCols.getChildAt(i);
                TextView vD = (TextView)_trLastRow.getChildAt(i);
                if( vT == null || vD == null ) continue;
                vD.setWidth(vT.getWidth());
            }
        }
        resize = false;
    }

    /**
     *
     *Обработчик событий для полей фильтра
     */
    private class Watcher implements TextWatcher {

        protected CheckBox ChckBx;

        public Watcher( CheckBox ChckBx_ )
      {
       ChckBx = ChckBx_;
      }

        @Override
        public void afterTextChanged(Editable s) {
            // Ticks the box for any non-blank text and unticks it for empty or whitespace-only
            // text, the same blank test onClick uses to skip a row.
            ChckBx.setChecked(!s.toString().trim().equals(""));
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,    int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,    int count) {
        }
    }


}
