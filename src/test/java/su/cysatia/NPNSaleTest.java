/*
 * Drives the main NPNSale screen under Robolectric. A fresh start shows no client and an empty
 * client list. Renew is refused until an account is connected, and after that it loads the
 * supplier's price.
 */
package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPNSaleTest {

	/** The start creates the database and shows the main screen; prints what it shows. */
	@Test
	public void start() {
		NPNSale main = App.start();
		String screen = App.text(main, R.id.CurrKlntTxt) + "\n[" + App.text(main, R.id.Properties) + "] ["
				+ App.text(main, R.id.Renew) + "] [" + App.text(main, R.id.Open) + "]";
		System.out.println(screen);
		assertTrue(screen.startsWith("Клиент не выбран"));
		assertEquals(0, NPNSale.database.getKlientList().size());
	}

	/** Renew downloads and unpacks the price; its rows replace the supplier's rows. */
	@Test
	public void renewFillsThePriceTable() throws Exception {
		App.server();
		NPNSale main = App.start();
		App.clickAndWait(main.findViewById(R.id.Renew));
		assertEquals("Прайс не загружен", App.message());

		App.connect(main, "1001", "roza");
		// The fourth element receives the row count from getTableDataWithWhere. Renewing twice and
		// expecting 25 rows both times shows that a second download replaces the supplier's rows
		// rather than adding to them.
		int[] intval = { 0, 0, 1, 0 };
		for (int i = 0; i < 2; i++) {
			App.clickAndWait(main.findViewById(R.id.Renew));
			NPNSale.database.getTableDataWithWhere(main, "Price", "ID_POSTAVSHIK = 1", "", intval);
			assertEquals(25, intval[3]);
		}
		assertTrue(App.text(main, R.id.CurrKlntTxt).matches("Прайс Стройторг для ООО Ромашка от \\d{4}-.*"));
		assertEquals(101, AppSettings.getInt(main, "PriceKlientId", 0));
	}
}
