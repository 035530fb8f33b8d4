/*
 * Checks the store's rules against a 25-row price loaded for supplier 1 before each test. The
 * tests cover paging and counting, SQL errors, per-supplier headers, how order lines are sent and
 * archived, and how a renewed price re-points order lines.
 */
package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import su.cysatia.types.Record;

/** The rules of the store that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private NPNSale main;
	private Database db;
	private List<PriceRec> rows = new ArrayList<PriceRec>();

	@Before
	public void price() throws Exception {
		main = App.start();
		db = NPNSale.database;
		// Reads the same tab-separated format that PriceLoad reads, through priceRec.
		for (String line : Files.readAllLines(Paths.get("stubs/price1.tsv"))) {
			rows.add(NPNSale.priceRec(line.split("\t", -1)));
		}
		db.replacePrice(1, rows);
	}

	@Test
	public void pagingAndCounting() {
		// Offset 20 and limit 20 over 25 rows give the last 5 rows, while the count is still 25.
		int[] intval = { 20, 20, 1, 0 };
		Record[] page = db.getTableDataWithWhere(main, "Price", " (ID_POSTAVSHIK = 1) ", " order by [KOD] DESC ", intval);
		assertEquals(5, page.length);
		assertEquals(25, intval[3]);
		assertEquals("105", page[0].getFields()[1].getFieldData());
		assertEquals("гвозди строительные 100 мм", page[4].getFields()[22].getFieldData());
		// Limit 0 returns all rows and ignores the offset.
		intval = new int[] { 20, 0, 1, 0 };
		assertEquals(25, db.getTableDataWithWhere(main, "Price", "", "", intval).length);
		intval = new int[] { 0, 20, 2, 0 };
		assertEquals(0, db.getTableDataWithWhere(main, "Price", " (ID_POSTAVSHIK = 2) ", "", intval).length);
		assertEquals(0, intval[3]);
		assertEquals(2, db.getNoOfRecords("Price", " AND (NAME0 LIKE '%цемент%')"));
		assertEquals(25, db.getNoOfRecords("Price", ""));
	}

	@Test
	public void anSqlErrorIsShownAndGivesNoRows() {
		int[] intval = { 0, 20, 1, 0 };
		assertEquals(0, db.getTableDataWithWhere(main, "Price", "NOSUCH = 1", "", intval).length);
		assertTrue(App.message().contains("NOSUCH"));
	}

	@Test
	public void headersAreMadeOncePerTableAndSupplierAndKept() {
		List<FieldHeader> h1 = db.getFieldsHeaders("Price", 1, false);
		assertEquals(23, h1.size());
		assertEquals("KOD", db.getFieldsHeaders("Price", 1, true).get(0).Name);
		assertTrue(h1.get(12).Visible && !h1.get(13).Visible);
		h1.get(2).Vsbl = false;
		h1.get(2).FilterStr = "гвозди";
		h1.get(2).Activ = true;
		db.SetVsblHeaders(h1, 1);
		db.SetFilterHeaders(h1, 1);
		List<FieldHeader> again = db.getFieldsHeaders("Price", 1, false);
		assertEquals(23, again.size());
		assertFalse(again.get(2).Vsbl);
		assertEquals("гвозди", again.get(2).FilterStr);
		assertTrue(again.get(2).Activ);
		assertTrue(db.getFieldsHeaders("Price", 2, false).get(2).Vsbl);
		assertEquals(5, db.getFieldsHeaders("OrdersList", 1, false).size());
	}

	@Test
	public void orderLinesAreSentAndArchivedPerSupplierAndBuyer() {
		// The second call updates the same line to 4 at 19. Price row 2 gets quantity 0, and buyer
		// 12 gets a line of its own.
		db.insertUpdateOrder(0, 1, 1, 3, 11, 20);
		db.insertUpdateOrder(0, 1, 1, 4, 11, 19);
		db.insertUpdateOrder(0, 2, 1, 0, 11, 37.5f);
		db.insertUpdateOrder(0, 3, 1, 1, 12, 55);
		// Price type 2 reads CN1.
		CurPriceRow rw = db.getCurrentPriceRow(1, 11, 1, 2);
		assertEquals(4, rw.Kol, 0);
		assertEquals(18, rw.Cena, 0);
		// Only buyer 11's line with quantity 4 moves; the 0-quantity line and buyer 12's line stay
		// current, leaving 2 lines.
		db.sendOrderPostavshiku(1001, "", 1, 11);
		assertEquals(2, db.getNoOfRecords("OrderPrice", " AND ORDERID = 0"));
		assertEquals(1, db.getNoOfRecords("OrderPrice", " AND ORDERID = 1001 AND STATUS = 1 AND KOL = 4"));
		// Two supplier and buyer pairs give two archived orders.
		db.sendOrderInArhiv();
		assertEquals(0, db.getNoOfRecords("OrderPrice", " AND ORDERID = 0"));
		assertEquals(2, db.getNoOfRecords("OrdersList", " AND STATUS = 5 AND ID_POSTAVSHIK = 1"));
		// Order 1001's line has status 1, so the delete matches nothing and all 3 lines remain.
		db.insertDeleteOrder(1001, 1);
		assertEquals(3, db.getNoOfRecords("OrderPrice", ""));
	}

	@Test
	public void aRenewedPriceKeepsTheOrderLinesOnTheirProducts() throws Exception {
		db.insertUpdateOrder(0, 5, 1, 4, 11, 20);
		db.sendOrderPostavshiku(1001, "", 1, 11);
		db.insertUpdateOrder(0, 3, 1, 3, 11, 20);
		// A new product with code 100 placed first shifts every later row's id up by one, because
		// the reloaded table hands out rowids from 1 again.
		rows.add(0, NPNSale.priceRec(("100\t1\tСТ-0100\t\t\t\t\tГвозди 70 мм\t\t1\t9.0\t9.0\t9.0"
				+ "\t1.0\t1\t0\t0\t0\t0\t0\t0").split("\t", -1)));
		db.replacePrice(1, rows);
		// The current line that pointed at price row 3 now points at row 4, which still has code
		// 103 and quantity 3.
		CurPriceRow rw = db.getCurrentPriceRow(4, 11, 1, 0);
		assertEquals(103, rw.Kod);
		assertEquals(3, rw.Kol, 0);
		int[] intval = { 0, 0, 1, 0 };
		// Field 0 of an OrderPrice record is ID_PRICE, so the sent line yields its re-pointed
		// price id.
		String sent = db.getTableDataWithWhere(main, "OrderPrice", "ORDERID = 1001", "", intval)[0].getFields()[0].getFieldData();
		db.insertUpdateOrder(0, Integer.parseInt(sent), 1, 4, 11, 20);
		assertEquals(1, db.getNoOfRecords("OrderPrice", " AND ORDERID = 0 AND KOD = 105 AND KOL = 4"));
	}
}
