/*
 * Drives the app in Robolectric as a user would: it starts NPNSale, clicks its views, follows
 * started activities and hands their results back. Price loads need a real HTTP server, so
 * server() starts stubs/server.py on port 80 and waits for it. AsyncTask work runs on other
 * threads and posts its results to the main looper, so waitFor and done keep idling that looper
 * until the progress dialog is gone. price chains connect and open into one walk from the start
 * screen to a loaded price table.
 */
package su.cysatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Runs the app as a user does: from NPNSale, screen to screen, against the stubs/ server. */
class App {
	private static Process server;

	/** Starts stubs/server.py on port 80 unless something already answers there. */
	static synchronized void server() throws Exception {
		// Reuses a server that is already listening, whether from an earlier test or started by
		// hand.
		if (listening()) {
			return;
		}
		server = new ProcessBuilder("python3", "stubs/server.py").inheritIO().start();
		// The shutdown hook stops the started server when the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Polls up to 100 times at 100 ms, about ten seconds, for the server to accept
		// connections.
		for (int i = 0; i < 100 && !listening(); i++) {
			Thread.sleep(100);
		}
		assertTrue("stubs/server.py listens on port 80", listening());
	}

	/** Stops stubs/server.py, whoever started it; server() starts it again. */
	static void stop() throws InterruptedException {
		// Matches by command line, so it also stops a server that another process started.
		ProcessHandle.allProcesses().filter(p -> p.info().commandLine().orElse("").contains("stubs/server.py"))
				.forEach(ProcessHandle::destroy);
		for (int i = 0; i < 100 && listening(); i++) {
			Thread.sleep(100);
		}
	}

	private static boolean listening() {
		// Listening means a TCP connection to local port 80 succeeds; any failure counts as not
		// listening.
		try (Socket s = new Socket("127.0.0.1", 80)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static NPNSale start() {
		return Robolectric.buildActivity(NPNSale.class).setup().get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until cond holds, while AsyncTasks work on their threads. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		// Runs up to 500 rounds of idling plus a 20 ms sleep, about ten seconds. Idling lets
		// posted results such as onPostExecute run, and the final check fails the test if cond
		// still doesn't hold.
		for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
			idle();
			Thread.sleep(20);
		}
		idle();
		assertTrue("timed out", cond.getAsBoolean());
	}

	/** Clicks v, then waits until the work that it started is done. */
	static void clickAndWait(View v) throws InterruptedException {
		v.performClick();
		done();
	}

	/** Waits until no progress dialog shows. */
	static void done() throws InterruptedException {
		// PriceLoad shows a non-cancelable ProgressDialog until onPostExecute, so when no progress
		// dialog is showing, the load has finished.
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The activity that from started last, created from its intent. */
	static <T extends Activity> T follow(Activity from, Class<T> cls) {
		Intent in = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), in.getComponent().getClassName());
		// Building from the intent delivers its extras to the new activity's onCreate.
		return Robolectric.buildActivity(cls, in).setup().get();
	}

	/** Hands the result that child finished with back to parent. */
	static void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		// The child must have called finish. Its result code, for example 2 from PropertiesEditer,
		// reaches the parent's onActivityResult.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(alert()).getMessage().toString();
	}

	/** Whether an alert with this message was shown. */
	static boolean said(String text) {
		// ProgressDialog extends AlertDialog, so it is excluded to match only message alerts.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof AlertDialog
				&& !(d instanceof ProgressDialog) && text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())));
	}

	static void yes() {
		// Presses the positive button of the latest alert, then runs whatever that posts.
		alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The text of cell col of row of a grid. */
	static String cell(Activity a, int grid, int row, int col) {
		return ((TextView) row(a, grid, row).getChildAt(col)).getText().toString();
	}

	static TableRow row(Activity a, int grid, int row) {
		return (TableRow) ((TableLayout) a.findViewById(grid)).getChildAt(row);
	}

	static int rows(Activity a, int grid) {
		return ((TableLayout) a.findViewById(grid)).getChildCount();
	}

	/** Types code and password in PropertiesEditer and waits for Apply to connect them. */
	static void apply(PropertiesEditer pe, String kod, String psw) throws InterruptedException {
		type(pe, R.id.PokKod, kod);
		type(pe, R.id.Password, psw);
		clickAndWait(pe.findViewById(R.id.ButtonApply));
	}

	/** Connects the account kod/psw in PropertiesEditer and confirms it with OK. */
	static void connect(NPNSale main, String kod, String psw) throws InterruptedException {
		// Opens the Properties screen, connects the account, confirms with OK and returns the
		// result to main, which saves it in AppSettings.
		click(main, R.id.Properties);
		PropertiesEditer pe = follow(main, PropertiesEditer.class);
		apply(pe, kod, psw);
		click(pe, R.id.ButtonOk);
		back(main, pe);
	}

	/** Connects the account, renews its price and opens it. */
	static TableViewer price(String kod, String psw) throws Exception {
		server();
		NPNSale main = start();
		connect(main, kod, psw);
		return open(main);
	}

	/** Renews the current account's price and opens it. */
	static TableViewer open(NPNSale main) throws InterruptedException {
		// Renew must finish before Open so that the price table reads the newly loaded rows.
		clickAndWait(main.findViewById(R.id.Renew));
		click(main, R.id.Open);
		return follow(main, TableViewer.class);
	}

	static File dir(Activity a, String name) {
		return a.getDir(name, Activity.MODE_PRIVATE);
	}

	/** Lets the screen run its animations for two seconds. */
	static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
