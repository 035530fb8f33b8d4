package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NPNSaleTest {

	/** Job 1: the start shows the main screen with the current account; prints it. */
	@Test
	public void start() throws Exception {
		NPNSale main = App.start();
		assertTrue(NPNSale.database != null);
		String text = ((TextView) main.findViewById(R.id.CurrKlntTxt)).getText().toString();
		System.out.println(text);
		assertTrue(text.startsWith("Клиент не выбран"));
	}

	@Test
	public void renewAndOpen() throws Exception {
		TableViewer tv = App.price("1001", "roza");
		System.out.println(App.rows(tv, R.id.datagrid) + " " + App.cell(tv, R.id.datagrid, 0, 2));
	}
}
