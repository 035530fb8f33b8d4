/*
 * Checks TableViewer, the price grid reached by connecting with code 1001. It covers paging with
 * first, previous, next, last and go-to-page, sorting and widening a column from the header, and
 * filtering and finding through FilterBuilder. It also covers downloading product photos, the
 * product information dialog, and whether the button rows fit a small screen. The helpers reach
 * header cells and grid cells, read the LTGRAY background that marks a found cell, and fill the
 * go-to-page dialog. With 25 rows at 20 per page the price has two pages, the second holding 5
 * rows.
 */
package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.webkit.WebView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class TableViewerTest {

	private static TextView header(TableViewer tv, int col) {
		return (TextView) ((TableRow) ((TableLayout) tv.findViewById(R.id.headinggrid)).getChildAt(0)).getChildAt(col);
	}

	private static TextView cellView(TableViewer tv, int row, int col) {
		return (TextView) App.row(tv, R.id.datagrid, row).getChildAt(col);
	}

	private static boolean marked(TextView v) {
		// A cell counts as marked when its background is a ColorDrawable of Color.LTGRAY; any
		// other kind of background fails the cast.
		return ((ColorDrawable) v.getBackground()).getColor() == Color.LTGRAY;
	}

	private static void goToPage(TableViewer tv, String page) {
		App.click(tv, R.id.PgN);
		((EditText) shadowOf(App.alert()).getView()).setText(page);
		App.yes();
	}

	/** Paging, go to page N, sorting by a header and widening a column. */
	@Test
	public void browseThePrice() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		assertEquals("Прайс Стройторг от " + AppSettings.getString(tv, "PriceDate1"), App.text(tv, R.id.TableToView));
		assertEquals(20, App.rows(tv, R.id.datagrid));
		// PgLst names the last page: 25 rows at 20 per page round up to 2 pages.
		assertEquals("->| № 2", App.text(tv, R.id.PgLst));
		App.click(tv, R.id.PgDwn);
		assertEquals("121", App.cell(tv, R.id.datagrid, 0, 1));
		assertEquals("Pg № 2", App.text(tv, R.id.PgN));
		App.click(tv, R.id.PgDwn);
		// PgDwn on the last page stays there with its 5 rows.
		assertEquals(5, App.rows(tv, R.id.datagrid));
		App.click(tv, R.id.PgUp);
		assertEquals("101", App.cell(tv, R.id.datagrid, 0, 1));
		App.click(tv, R.id.PgLst);
		assertEquals(5, App.rows(tv, R.id.datagrid));
		App.click(tv, R.id.PgFrst);
		assertEquals(20, App.rows(tv, R.id.datagrid));

		goToPage(tv, "3");
		// A page above the last one is refused, and the message names the limit, 2.
		assertEquals("Номер страницы должен быть не больше 2", App.message());
		goToPage(tv, "2");
		assertEquals("121", App.cell(tv, R.id.datagrid, 0, 1));

		App.click(tv, R.id.PgFrst);
		header(tv, 2).performClick();
		// The first click sorts by name and adds an arrow to the header. The second click reverses
		// the order.
		assertEquals("Наименование \u2193", header(tv, 2).getText().toString());
		assertEquals("Брус 100х100х6000", App.cell(tv, R.id.datagrid, 0, 2));
		header(tv, 2).performClick();
		assertEquals("Эмаль ПФ-115 синяя 2,7 кг", App.cell(tv, R.id.datagrid, 0, 2));

		int width = header(tv, 2).getWidth();
		header(tv, 2).performLongClick();
		App.idle();
		// The width is read after idling, because the long press only doubles it on the next
		// layout.
		assertEquals(2 * width, header(tv, 2).getWidth());
	}

	/** Rows that fill the pages exactly make no empty last page. */
	@Test
	public void rowsThatFillThePagesMakeNoEmptyPage() throws Exception {
		// App.price is not used here, so the server is started and the page size set to 25, the
		// exact row count.
		App.server();
		NPNSale main = App.start();
		App.click(main, R.id.Properties);
		PropertiesEditer pe = App.follow(main, PropertiesEditer.class);
		App.apply(pe, "1001", "roza");
		App.type(pe, R.id.PriceKolStrok, "25");
		App.click(pe, R.id.ButtonOk);
		App.back(main, pe);
		TableViewer tv = App.open(main);
		// 25 rows at 25 per page make exactly 1 page, with no empty second page.
		assertEquals("->| № 1", App.text(tv, R.id.PgLst));
		App.click(tv, R.id.PgLst);
		assertEquals(25, App.rows(tv, R.id.datagrid));
		goToPage(tv, "2");
		assertEquals("Номер страницы должен быть не больше 1", App.message());
		App.click(tv, R.id.PgFrst);
		App.click(tv, R.id.PgDwn);
		// PgDwn on the only page stays on page 1 with all 25 rows.
		assertEquals("Pg № 1", App.text(tv, R.id.PgN));
		assertEquals(25, App.rows(tv, R.id.datagrid));
	}

	/** On a small phone, with the order open, every button shows whole, its text on one line. */
	@Test
	@Config(qualifiers = "w320dp-h570dp")
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theButtonsFitASmallPhone() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		App.click(tv, R.id.OrderShow);
		App.frames();
		View window = tv.getWindow().getDecorView();
		for (int row : new int[] { R.id.LLBttn0, R.id.LLBttn1, R.id.LLOrdrBttns }) {
			LinearLayout ll = (LinearLayout) tv.findViewById(row);
			for (int i = 0; i < ll.getChildCount(); i++) {
				if (ll.getChildAt(i) instanceof Button) {
					Button b = (Button) ll.getChildAt(i);
					int[] at = new int[2];
					b.getLocationInWindow(at);
					// Each button must end inside the window's width and height and be at least
					// its minimum height. The first line of its text must reach the text's end, so
					// the text fits on one line.
					assertTrue(b.getText().toString(), at[0] + b.getWidth() <= window.getWidth()
							&& at[1] + b.getHeight() <= window.getHeight() && b.getHeight() >= b.getMinHeight()
							&& b.getLayout().getLineEnd(0) == b.length());
				}
			}
		}
	}

	/** Per-column filter, from the start, Clear; the settings are remembered. */
	@Test
	public void filterThePrice() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		// Each case gives the text for the name row, the state of the check box at child 3, and
		// the rows expected. Upper-case ГВОЗДИ still finds 2 rows. 100 finds 2 rows with the box
		// unchecked and none with it checked. д' with its quote gives 0 rows, and no alert is
		// raised.
		String[][] cases = { { "ГВОЗДИ", "false", "2" }, { "100", "false", "2" }, { "100", "true", "0" },
				{ "д'", "false", "0" } };
		for (String[] c : cases) {
			App.click(tv, R.id.Filter);
			FilterBuilder fb = App.follow(tv, FilterBuilder.class);
			TableRow name = (TableRow) ((TableLayout) fb.findViewById(R.id.FilterList)).getChildAt(1);
			((EditText) name.getChildAt(1)).setText(c[0]);
			((CheckBox) ((LinearLayout) name.getChildAt(3)).getChildAt(0)).setChecked(Boolean.parseBoolean(c[1]));
			App.click(fb, R.id.FilterButtonOk);
			App.back(tv, fb);
			assertEquals(c[0], Integer.parseInt(c[2]), App.rows(tv, R.id.datagrid));
		}
		assertFalse(App.alert().isShowing());

		shadowOf(tv).clickMenuItem(Menu.FIRST + 2);
		FilterBuilder fb = App.follow(tv, FilterBuilder.class);
		TableRow name = (TableRow) ((TableLayout) fb.findViewById(R.id.FilterList)).getChildAt(1);
		// Menu.FIRST + 2 reopens the filter. Row 1 keeps the last text, and the box at child 2 of
		// that row is checked.
		assertEquals("д'", ((EditText) name.getChildAt(1)).getText().toString());
		CheckBox on = (CheckBox) ((LinearLayout) name.getChildAt(2)).getChildAt(0);
		assertTrue(on.isChecked());
		App.click(fb, R.id.FilterButtonClear);
		assertFalse(on.isChecked());
		App.click(fb, R.id.FilterButtonOk);
		App.back(tv, fb);
		// Clear unchecks that box, and OK brings back the full page of 20 rows.
		assertEquals(20, App.rows(tv, R.id.datagrid));
	}

	/** Runs FindString with text in column col (0 = KOD), case and from-the-start flags. */
	private static void find(TableViewer tv, String text, int col, boolean cs, boolean first, boolean fromRow1,
			boolean forward) {
		App.click(tv, R.id.FindString);
		FilterBuilder fb = App.follow(tv, FilterBuilder.class);
		App.type(fb, R.id.FilterETValue, text);
		((Spinner) fb.findViewById(R.id.FilterSPField)).setSelection(col);
		((CheckBox) fb.findViewById(R.id.ChBxCaseSens)).setChecked(cs);
		((CheckBox) fb.findViewById(R.id.СhkBxFirst)).setChecked(first);
		App.click(fb, fromRow1 ? R.id.RdFrom1 : R.id.RdFromCur);
		App.click(fb, forward ? R.id.RdFwrd : R.id.RdBck);
		App.click(fb, R.id.FilterBTNAdd);
		App.back(tv, fb);
	}

	/** FindString marks the found cell, or says the text isn't on the page. */
	@Test
	public void findInThePrice() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		// A search without case, from row 1 and going forward, marks row 4. Starting from the
		// current row also marks row 4. Searching backward from row 1 marks row 5.
		find(tv, "цемент", 1, false, true, true, true);
		assertTrue(marked(cellView(tv, 4, 2)));
		find(tv, "цемент", 1, false, true, false, true);
		assertTrue(marked(cellView(tv, 4, 2)));
		find(tv, "цемент", 1, false, true, true, false);
		assertTrue(marked(cellView(tv, 5, 2)));
		// Case-sensitive М400 with the from-the-start flag off marks row 5.
		find(tv, "М400", 1, true, false, true, true);
		assertTrue(marked(cellView(tv, 5, 2)));
		// Two searches fail: case-sensitive lower-case цемент, and М400 with the from-the-start
		// flag on. Each reports that the text is not on page 1.
		for (String[] c : new String[][] { { "цемент", "true", "true" }, { "М400", "false", "true" } }) {
			find(tv, c[0], 1, Boolean.parseBoolean(c[1]), Boolean.parseBoolean(c[2]), true, true);
			assertEquals("На странице № 1 текст \"" + c[0] + "\" не найден !", App.message());
		}
	}

	/** ImgRenew downloads the photo and marks the row; again, it opens Foto. */
	@Test
	public void productPhoto() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		Button img = (Button) tv.findViewById(R.id.ImgRenew);
		cellView(tv, 2, 2).performClick();
		App.clickAndWait(img);
		// Row 2 is selected and its photo download yields nothing, so column 0 stays empty and the
		// button turns LTGRAY.
		assertEquals("", App.cell(tv, R.id.datagrid, 2, 0));
		assertEquals(Color.LTGRAY, img.getCurrentTextColor());

		cellView(tv, 0, 2).performClick();
		App.clickAndWait(img);
		assertEquals("F", App.cell(tv, R.id.datagrid, 0, 0));
		File photo = new File(App.dir(tv, "FOTO1"), "F101.jpg");
		assertTrue(photo.length() > 0);
		// For row 0, F101.jpg is written to FOTO1, column 0 gets F, and the button turns red.
		// Clicking it again opens Foto on the file's URL.
		assertEquals(Color.RED, img.getCurrentTextColor());
		img.performClick();
		Foto foto = App.follow(tv, Foto.class);
		assertEquals("file://" + photo.getAbsolutePath(),
				shadowOf((WebView) foto.findViewById(R.id.imgView)).getLastLoadedUrl());
	}

	/** A long press on column 12 shows the product's information. */
	@Test
	public void productInfo() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		cellView(tv, 0, 12).performLongClick();
		App.idle();
		assertEquals("Хит продаж: отгрузка со склада за 1 день", App.message());
		assertEquals("Информация к товару:", shadowOf(App.alert()).getTitle().toString());
	}
}
