/*
 * Writes log lines under one tag, but only when the caller's logging flag is set, and shows alerts
 * that have a single OK button.
 */
package su.cysatia.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import su.cysatia.R;

public class Utils {
	private static final String TAG = "cysatia";

	public static void logD(String msg, boolean logging) {
		if (logging) {
			// String.valueOf logs a null message as "null" instead of failing.
			Log.d(TAG, String.valueOf(msg));
		}
	}

	public static void logE(String msg, boolean logging) {
		if (logging) {
			Log.e(TAG, String.valueOf(msg));
		}
	}

	public static void showMessage(String title, String text, Context cont) {
		new AlertDialog.Builder(cont).setTitle(title).setMessage(text)
				.setPositiveButton("OK", null).show();
	}

	public static void showException(String text, Context cont) {
		// The title comes from the Error string resource.
		showMessage(cont.getString(R.string.Error), text, cont);
	}
}
