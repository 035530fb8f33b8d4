/*
 * Drives PropertiesEditer, reached from the main screen or from the price menu, against the server
 * that App.server starts before each test. Apply sends the code and password, fills the account
 * spinner with the account and its sub-accounts, and disables itself. OK makes the chosen account,
 * price type, page size and organisation data current, and Cancel drops the edits. The fields page
 * shows one check box per price column, and what it keeps decides the columns of TableViewer's
 * grid.
 */
package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertiesEditerTest {

	@Before
	public void server() throws Exception {
		// Each test starts with the server running; anAnswerThatIsNotXmlIsRefused stops it to put
		// its own listener in its place.
		App.server();
	}

	private static PropertiesEditer properties(NPNSale main) {
		App.click(main, R.id.Properties);
		return App.follow(main, PropertiesEditer.class);
	}

	private static Spinner accounts(PropertiesEditer pe) {
		return (Spinner) pe.findViewById(R.id.SelectPrice);
	}

	/** The check boxes of the fields page, one a visible price column. */
	private static CheckBox[] fields(PropertiesEditer pe) {
		App.click(pe, R.id.ButtonFldVsbl);
		TableLayout list = (TableLayout) pe.findViewById(R.id.FldVsblList);
		CheckBox[] cbs = new CheckBox[list.getChildCount()];
		for (int i = 0; i < cbs.length; i++) {
			// Each row of FldVsblList holds its check box in a LinearLayout at child 1.
			cbs[i] = (CheckBox) ((LinearLayout) ((TableRow) list.getChildAt(i)).getChildAt(1)).getChildAt(0);
		}
		return cbs;
	}

	private static int checked(CheckBox[] cbs) {
		int n = 0;
		for (CheckBox cb : cbs) {
			n += cb.isChecked() ? 1 : 0;
		}
		return n;
	}

	/** Apply connects a TIP 3 account with its sub-accounts and selects it. */
	@Test
	public void applyConnectsAnAccountWithItsSubAccounts() throws Exception {
		PropertiesEditer pe = properties(App.start());
		App.apply(pe, "1003", "agent");
		Spinner sp = accounts(pe);
		// Code 1003 gives three entries. The account itself, 103, is selected, and entry 1 is a
		// sub-account with IDPOST 13 and PokTip 3.
		assertEquals(3, sp.getCount());
		assertEquals(103, ((Prices) sp.getSelectedItem()).IdAccount);
		Prices sub = (Prices) sp.getItemAtPosition(1);
		assertEquals("Стройторг (Петров)", sub.toString());
		assertEquals(13, sub.IDPOST);
		assertEquals(3, sub.PokTip);
		// A connection that succeeds disables Apply.
		assertFalse(pe.findViewById(R.id.ButtonApply).isEnabled());
	}

	/** A wrong password is refused. */
	@Test
	public void aWrongPasswordIsRefused() throws Exception {
		PropertiesEditer pe = properties(App.start());
		App.apply(pe, "1001", "rose");
		assertEquals("Подключение не доступно !", App.text(pe, R.id.PostName));
		// A refused password leaves the spinner empty and puts the failure text in PostName.
		assertEquals(0, accounts(pe).getCount());
	}

	/** Code and password go in the body, empty ones as the defaults; an answer not XML is refused. */
	@Test
	public void anAnswerThatIsNotXmlIsRefused() throws Exception {
		PropertiesEditer pe = properties(App.start());
		App.stop();
		String[] asked = new String[2];
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		site.createContext("/", x -> {
			asked[0] = x.getRequestURI().toString();
			asked[1] = new String(x.getRequestBody().readAllBytes(), "UTF-8");
			x.sendResponseHeaders(503, 0);
			x.getResponseBody().write("Service Unavailable".getBytes());
			x.close();
		});
		site.start();
		try {
			// Empty code and password still go out as non-empty KOD and PSWRD values. The
			// plain-text answer counts as a failed connection.
			App.apply(pe, "", "");
		} finally {
			site.stop(0);
		}
		assertEquals("Подключение не доступно !", App.text(pe, R.id.PostName));
		assertEquals("/sale/getUser.php", asked[0]);
		// The body is form-encoded, with ID_POST=1 first and then KOD and PSWRD.
		assertTrue(asked[1], asked[1].matches("ID_POST=1&KOD=[^&]+&PSWRD=[^&]+"));
	}

	/** Code 0 asks for code and password; a code already connected asks first. */
	@Test
	public void codeZeroAndAConnectedCodeAsk() throws Exception {
		NPNSale main = App.start();
		PropertiesEditer pe = properties(main);
		// Code 0 opens a form asking for code and password. Its fields are filled before
		// confirming, and the account from code 1001 is selected.
		App.type(pe, R.id.PokKod, "0");
		App.click(pe, R.id.ButtonApply);
		View form = shadowOf(App.alert()).getView();
		((EditText) form.findViewById(R.id.PokKod)).setText("1001");
		((EditText) form.findViewById(R.id.Password)).setText("roza");
		App.yes();
		App.done();
		assertEquals(101, ((Prices) accounts(pe).getSelectedItem()).IdAccount);
		App.click(pe, R.id.ButtonOk);
		App.back(main, pe);

		pe = properties(main);
		assertEquals("1001", App.text(pe, R.id.PokKod));
		App.click(pe, R.id.ButtonApply);
		// A code that is already connected asks before connecting again. After that the spinner
		// holds just that one account.
		assertEquals("Клиент с кодом 1001 уже подключен, подключить повторно ?", App.message());
		App.yes();
		App.done();
		assertEquals(1, accounts(pe).getCount());
		assertFalse(pe.findViewById(R.id.ButtonApply).isEnabled());
	}

	/** OK makes the chosen account, price type and rows per page current; Cancel doesn't. */
	@Test
	public void okMakesTheChoiceCurrent() throws Exception {
		NPNSale main = App.start();
		App.connect(main, "1002", "volt");
		PropertiesEditer pe = properties(main);
		// 1002 is connected first and 1001 is applied here. OK makes 1001 current, as the main
		// screen's text shows.
		App.apply(pe, "1001", "roza");
		((Spinner) pe.findViewById(R.id.SelectPriceType)).setSelection(1);
		App.type(pe, R.id.PriceKolStrok, "10");
		App.click(pe, R.id.ButtonOk);
		App.back(main, pe);
		assertEquals("Прайс Стройторг для ООО Ромашка от ", App.text(main, R.id.CurrKlntTxt));

		pe = properties(main);
		App.type(pe, R.id.PriceKolStrok, "5");
		App.click(pe, R.id.ButtonCancel);
		App.back(main, pe);
		TableViewer tv = App.open(main);
		// Cancel dropped the 5, so pages keep 10 rows. Price type 1 shows 19 in column 4 of the
		// first row.
		assertEquals(10, App.rows(tv, R.id.datagrid));
		assertEquals("19", App.cell(tv, R.id.datagrid, 0, 4));
	}

	/** A TIP 4 account's organisation, contact and phone are kept. */
	@Test
	public void aTip4AccountKeepsItsOrganisation() throws Exception {
		NPNSale main = App.start();
		App.connect(main, "1002", "volt");
		PropertiesEditer pe = properties(main);
		// For the account from code 1002 the name block is shown and the code block is hidden.
		assertEquals(View.VISIBLE, pe.findViewById(R.id.LLPokName).getVisibility());
		assertEquals(View.GONE, pe.findViewById(R.id.LLPokKod).getVisibility());
		App.type(pe, R.id.PokName, "ИП Иванов");
		App.type(pe, R.id.PokKontLico, "Иван Иванов");
		App.type(pe, R.id.PokTelefon, "+7 900 000-00-00");
		App.click(pe, R.id.ButtonOk);
		App.back(main, pe);
		pe = properties(main);
		assertEquals("ИП Иванов", App.text(pe, R.id.PokName));
		assertEquals("+7 900 000-00-00", App.text(pe, R.id.PokTelefon));
	}

	/** Check all, none, invert; OK keeps the visible columns, Cancel leaves them. */
	@Test
	public void theFieldsPageChoosesThePriceColumns() throws Exception {
		NPNSale main = App.start();
		App.connect(main, "1001", "roza");
		PropertiesEditer pe = properties(main);
		CheckBox[] cbs = fields(pe);
		// Twelve columns. Unchecking all gives 0, and checking one then inverting gives 12 − 1 =
		// 11.
		assertEquals(12, cbs.length);
		App.click(pe, R.id.UnChekAll);
		assertEquals(0, checked(cbs));
		cbs[0].setChecked(true);
		App.click(pe, R.id.ReChekAll);
		assertEquals(11, checked(cbs));
		App.click(pe, R.id.ChekAll);
		cbs[2].setChecked(false);
		App.click(pe, R.id.FldVsblButtonOk);
		// OK on the fields page sets the result code to 5.
		assertEquals(5, shadowOf(pe).getResultCode());

		pe = properties(main);
		cbs = fields(pe);
		assertFalse(cbs[2].isChecked());
		cbs[3].setChecked(false);
		App.click(pe, R.id.FldVsblButtonCancel);
		// Cancel drops the unchecking of column 3, so only column 2 stays unchecked: 12 − 11 = 1.
		assertEquals(1, 12 - checked(fields(properties(main))));

		TableViewer tv = App.open(main);
		TableRow hdr = (TableRow) ((TableLayout) tv.findViewById(R.id.headinggrid)).getChildAt(0);
		// With one column hidden, the header and each row still have 12 cells, so a cell's
		// position does not shift.
		assertEquals(12, hdr.getChildCount());
		assertEquals("Цена", ((TextView) hdr.getChildAt(3)).getText().toString());
		assertEquals(12, App.row(tv, R.id.datagrid, 0).getChildCount());
	}

	/** Properties from TableViewer's menu opens the account on screen; the grid is refilled. */
	@Test
	public void propertiesFromThePriceRefillTheGrid() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		// The menu item Menu_PRPRTS opens the account shown in tv: 20 rows per page and the name
		// ООО Ромашка.
		shadowOf(tv).clickMenuItem(Menu_PRPRTS);
		PropertiesEditer pe = App.follow(tv, PropertiesEditer.class);
		App.idle();
		assertEquals("20", App.text(pe, R.id.PriceKolStrok));
		assertEquals("ООО Ромашка", App.text(pe, R.id.PostName));
		fields(pe)[1].setChecked(false);
		App.click(pe, R.id.FldVsblButtonOk);
		App.back(tv, pe);
		assertEquals(12, App.row(tv, R.id.datagrid, 0).getChildCount());
		// After column 1 is hidden and tv is refilled, column 2 of the first row still holds the
		// code СТ-0101.
		assertEquals("СТ-0101", App.cell(tv, R.id.datagrid, 0, 2));
	}

	/**
	 * The item of TableViewer's menu that opens PropertiesEditer.
	 */
	private static final int Menu_PRPRTS = android.view.Menu.FIRST + 8;
}
