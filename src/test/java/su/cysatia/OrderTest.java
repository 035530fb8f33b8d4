/*
 * Exercises the current order of a connected price. The edit and order helpers open OrderEditer by
 * long-pressing a price row, type a quantity and confirm, and send confirms the sending dialog.
 * The tests cover the editor's arithmetic and validation, showing and hiding the order panel,
 * sending with its refusals and partial failures, and archiving. They also cover the OrdersList
 * screen with its check boxes, sorting, filter and paging. Every test starts from App.price with
 * code 1001, so rows 0, 1 and 2 are the first rows of that supplier's price.
 */
package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

	/** Long-presses the name of price row and opens OrderEditer for it. */
	private static OrderEditer edit(TableViewer tv, int row) {
		// Child 2 of a grid row is the name cell, and it is the long press there that opens the
		// line editor.
		App.row(tv, R.id.datagrid, row).getChildAt(2).performLongClick();
		return App.follow(tv, OrderEditer.class);
	}

	/** Puts price row into the current order with quantity kol. */
	private static void order(TableViewer tv, int row, String kol) {
		OrderEditer oe = edit(tv, row);
		App.type(oe, R.id.KolOrder, kol);
		App.click(oe, R.id.ButtonOk);
		// Control must come back to tv before the next edit, because edit long-presses a row of
		// tv's grid.
		App.back(tv, oe);
	}

	private static void send(TableViewer tv) throws InterruptedException {
		App.click(tv, R.id.SendOrder);
		assertEquals("Отправить заказ поставщику ?", App.message());
		App.yes();
		// Callers check the result message right after this, so the sending must have finished by
		// the time send returns.
		App.done();
	}

	/** Plus, minus and sum; OK puts the line, 0 is refused; Cancel leaves; Delete asks. */
	@Test
	public void editAnOrderLine() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		OrderEditer oe = edit(tv, 0);
		assertEquals("Гвозди строительные 100 мм", App.text(oe, R.id.OrderTvr));
		assertEquals("20.0", App.text(oe, R.id.CenOrder));
		App.click(oe, R.id.KolPlus);
		App.click(oe, R.id.KolPlus);
		App.click(oe, R.id.KolMinus);
		// The quantity starts empty. Two pluses and one minus give 1.0, and with the price at 20.0
		// the sum is 1 × 20 = 20.0.
		assertEquals("1.0", App.text(oe, R.id.KolOrder));
		assertEquals("20.0", App.text(oe, R.id.SumOrder));
		App.type(oe, R.id.CenOrder, "");
		App.click(oe, R.id.KolPlus);
		// With the price field cleared the price counts as zero, so the sum is 0.0 whatever the
		// quantity.
		assertEquals("0.0", App.text(oe, R.id.SumOrder));
		App.type(oe, R.id.KolOrder, "");
		App.click(oe, R.id.ButtonOk);
		// An empty quantity and a zero quantity get the same refusal, and the editor stays open
		// for a new value.
		assertEquals("Количество должно быть больше нуля !", App.message());
		App.type(oe, R.id.KolOrder, "0");
		App.click(oe, R.id.ButtonOk);
		assertEquals("Количество должно быть больше нуля !", App.message());
		assertFalse(oe.isFinishing());
		App.type(oe, R.id.KolOrder, "3");
		App.click(oe, R.id.ButtonOk);
		App.back(tv, oe);
		// In the order grid, column 3 holds the quantity and column 5 the sum, 3 × 20 = 60, shown
		// without a decimal part.
		assertEquals("3", App.cell(tv, R.id.dataorder, 0, 3));
		assertEquals("60", App.cell(tv, R.id.dataorder, 0, 5));

		oe = edit(tv, 0);
		// Reopening the same price row loads the existing order line, so the quantity shows 3.0
		// instead of starting empty.
		assertEquals("3.0", App.text(oe, R.id.KolOrder));
		App.click(oe, R.id.ButtonCancel);
		App.back(tv, oe);
		// Cancel leaves the line as it was, so the order still has one row; Delete then asks
		// before removing it.
		assertEquals(1, App.rows(tv, R.id.dataorder));
		oe = edit(tv, 0);
		App.click(oe, R.id.ButtonDelOrder);
		assertEquals("Вы действительно хотите удалить эту запись заказа ?", App.message());
		App.yes();
		App.back(tv, oe);
		assertEquals(0, App.rows(tv, R.id.dataorder));
	}

	/** OrderShow and menu Order open and close the current order. */
	@Test
	public void showAndHideTheOrder() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		// Writes a line straight into the database. The fourth argument is the quantity, which the
		// order grid shows as 2 below.
		NPNSale.database.insertUpdateOrder(0, 1, 1, 2, 11, 20);
		View order = tv.findViewById(R.id.LLOrder);
		// The order panel starts collapsed at zero height. Its height is only checked after frames
		// are drawn, because the change happens on layout.
		assertEquals(0, order.getHeight());
		App.click(tv, R.id.OrderShow);
		App.frames();
		assertTrue(order.getHeight() > 0);
		assertEquals("2", App.cell(tv, R.id.dataorder, 0, 3));
		// The menu item at Menu.FIRST + 6 collapses the panel back to zero height.
		shadowOf(tv).clickMenuItem(Menu.FIRST + 6);
		App.frames();
		assertEquals(0, order.getHeight());
	}

	/** The order goes to the supplier; its number is shown and the lines leave. */
	@Test
	public void sendTheOrder() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		order(tv, 0, "3");
		order(tv, 1, "2");
		send(tv);
		// After a good send the number of the request is reported, four digits starting with 10,
		// and the order grid empties.
		assertTrue(App.message().matches("Номер заявки = 10\\d\\d"));
		assertEquals(0, App.rows(tv, R.id.dataorder));
	}

	/** What stops an order, and lines the supplier's price lacks. */
	@Test
	public void ordersTheSupplierCantTake() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		// An empty order is refused after confirmation, before anything is sent.
		App.click(tv, R.id.SendOrder);
		App.yes();
		assertEquals("В заявке нет ни одной строки !", App.message());

		// A line with quantity 0 gets past the empty check but is refused, because every line has
		// zero quantity.
		NPNSale.database.insertUpdateOrder(0, 1, 1, 0, 11, 20);
		App.click(tv, R.id.OrderShow);
		App.frames();
		send(tv);
		assertEquals("Во всех строках количество = 0 !", App.message());

		// Giving the price row with ID 2 the KOD 999 makes that line one the supplier's price
		// lacks. The refusal lists it by its number, 2.
		NPNSale.database.getWritableDatabase().execSQL("UPDATE Price SET KOD = 999 WHERE ID = 2");
		order(tv, 1, "2");
		send(tv);
		assertTrue(App.said("Не удалось отправить заказ поставщику !"));
		assertTrue(App.said("Список строк которые не были найдены в прайсе поставщика - 2"));
		order(tv, 0, "3");
		send(tv);
		assertTrue(App.message().startsWith("Номер заявки = "));
		// After the next good send, the line the supplier could not match stays in the order, so
		// one row remains.
		assertEquals(1, App.rows(tv, R.id.dataorder));
		// With the server stopped, sending ends in the general failure message. App.server is
		// called again at the end so the server runs once more.
		App.stop();
		send(tv);
		assertEquals("Не удалось отправить заказ поставщику !", App.message());
		App.server();
	}

	/** A TIP 4 account must name its organisation first. */
	@Test
	public void aTip4OrderNeedsTheOrganisation() throws Exception {
		TableViewer tv = App.price("1002", "volt");
		App.click(tv, R.id.SendOrder);
		// For the account with code 1002, sending is refused at once when no organisation name is
		// set, before any confirmation is asked.
		assertEquals("В настройках не указано название вашей организации !", App.message());
	}

	/** SendArch asks, then the current lines become an archived order. */
	@Test
	public void archiveTheOrder() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		order(tv, 0, "3");
		App.click(tv, R.id.SendArch);
		assertEquals("Отправить все строки заказа в архив ?", App.message());
		App.yes();
		// Archiving empties the current order, and OrdersList then lists that order with the
		// status Архив.
		assertEquals(0, App.rows(tv, R.id.dataorder));
		App.click(tv, R.id.OrdersList);
		OrdersList ol = App.follow(tv, OrdersList.class);
		App.idle();
		assertEquals("Архив", App.cell(ol, R.id.datagrid, 0, 1));
	}

	private static CheckBox check(OrdersList ol, int row) {
		// The check box of an order line sits in a LinearLayout, which is child 0 of the line's
		// row.
		return (CheckBox) ((LinearLayout) App.row(ol, R.id.dataorder, row).getChildAt(0)).getChildAt(0);
	}

	/** The orders list: status, lines, check boxes, AddToOrder, sort, First, Last, Filter. */
	@Test
	public void theOrdersList() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		order(tv, 0, "3");
		order(tv, 1, "2");
		send(tv);
		order(tv, 2, "1");
		App.click(tv, R.id.SendArch);
		App.yes();
		App.click(tv, R.id.OrdersList);
		OrdersList ol = App.follow(tv, OrdersList.class);
		App.idle();
		assertEquals("Заявки для Стройторг", App.text(ol, R.id.TblToView));
		// One sent order and one archived order give two rows, and the sent one comes first.
		assertEquals(2, App.rows(ol, R.id.datagrid));
		assertEquals("Отправлен", App.cell(ol, R.id.datagrid, 0, 1));
		TextView id = (TextView) ((TableRow) ((TableLayout) ol.findViewById(R.id.headinggrid)).getChildAt(0)).getChildAt(0);
		id.performClick();
		((TextView) ((TableRow) ((TableLayout) ol.findViewById(R.id.headinggrid)).getChildAt(0)).getChildAt(0)).performClick();
		assertEquals("Архив", App.cell(ol, R.id.datagrid, 0, 1));
		((Spinner) ol.findViewById(R.id.OrderSPField)).setSelection(1);
		App.idle();
		// Spinner item 1 of OrderSPField leaves one order in the list.
		assertEquals(1, App.rows(ol, R.id.datagrid));

		// Clicking the first cell of an order row loads its lines into dataorder. The sent order
		// had two lines.
		App.row(ol, R.id.datagrid, 0).getChildAt(0).performClick();
		assertEquals(2, App.rows(ol, R.id.dataorder));
		assertEquals("Гвозди строительные 100 мм", App.cell(ol, R.id.dataorder, 0, 2));
		App.click(ol, R.id.ChekAll);
		assertTrue(check(ol, 0).isChecked() && check(ol, 1).isChecked());
		App.click(ol, R.id.UnChekAll);
		assertFalse(check(ol, 0).isChecked() || check(ol, 1).isChecked());
		App.row(ol, R.id.dataorder, 1).getChildAt(1).performClick();
		App.click(ol, R.id.ReChekAll);
		assertTrue(check(ol, 0).isChecked() && !check(ol, 1).isChecked());
		App.click(ol, R.id.AddToOrder);
		// AddToOrder copies only the checked lines into the current order. Price row 1 comes back
		// with quantity 3, while row 2 stays at 0.
		assertEquals(3.0f, NPNSale.database.getCurrentPriceRow(1, 11, 1, 0).Kol, 0);
		assertEquals(0.0f, NPNSale.database.getCurrentPriceRow(2, 11, 1, 0).Kol, 0);

		shadowOf(ol).clickMenuItem(Menu.FIRST + 2);
		FilterBuilder fb = App.follow(ol, FilterBuilder.class);
		TableRow status = (TableRow) ((TableLayout) fb.findViewById(R.id.FilterList)).getChildAt(0);
		((EditText) status.getChildAt(1)).setText("5");
		App.click(fb, R.id.FilterButtonOk);
		App.back(ol, fb);
		assertEquals(0, App.rows(ol, R.id.datagrid));
		((Spinner) ol.findViewById(R.id.OrderSPField)).setSelection(0);
		App.idle();
		assertEquals("Архив", App.cell(ol, R.id.datagrid, 0, 1));
		// The menu items at Menu.FIRST + 1 and Menu.FIRST each keep the single row on screen.
		shadowOf(ol).clickMenuItem(Menu.FIRST + 1);
		assertEquals(1, App.rows(ol, R.id.datagrid));
		shadowOf(ol).clickMenuItem(Menu.FIRST);
		assertEquals(1, App.rows(ol, R.id.datagrid));

		// With PageSize at 1 each page holds one order. The list is reopened from tv so the new
		// size takes effect.
		PreferenceManager.getDefaultSharedPreferences(ol).edit().putInt("PageSize", 1).commit();
		long pm = LocalDateTime.of(2026, 12, 15, 15, 30).atZone(ZoneId.systemDefault()).toEpochSecond();
		// Every order gets the same time, stored as epoch seconds in the system time zone. The
		// list formats it back to the minute.
		NPNSale.database.getWritableDatabase().execSQL("UPDATE OrdersList SET DATE = ?", new Object[] { pm });
		App.click(tv, R.id.OrdersList);
		ol = App.follow(tv, OrdersList.class);
		App.idle();
		assertEquals("2026-12-15 15:30", App.cell(ol, R.id.datagrid, 0, 2));
		// PgDwn moves to the second page. Sorting by spinner item 5 and the menu item at
		// Menu.FIRST + 1 both leave the archived order in row 0.
		App.click(ol, R.id.PgDwn);
		((Spinner) ol.findViewById(R.id.OrderSPField)).setSelection(5);
		App.idle();
		assertEquals("Архив", App.cell(ol, R.id.datagrid, 0, 1));
		shadowOf(ol).clickMenuItem(Menu.FIRST + 1);
		assertEquals("Архив", App.cell(ol, R.id.datagrid, 0, 1));
	}
}
