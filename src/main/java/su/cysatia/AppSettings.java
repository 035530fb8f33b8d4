/*
 * Keeps app-wide values in a private preferences file named AppSettings, which prefs opens for
 * every call. Getters return the given default, or "" for strings, when a key was never saved.
 * Saves use apply, so a later read sees the new value at once while the disk write happens in the
 * background.
 */
package su.cysatia;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own settings: the current account, the loaded price and the buyer's details.
 */
public class AppSettings {
	private static SharedPreferences prefs(Context cont) {
		return cont.getSharedPreferences("AppSettings", Context.MODE_PRIVATE);
	}

	/** An unset key gives "". */
	public static String getString(Context cont, String key) {
		return prefs(cont).getString(key, "");
	}

	public static int getInt(Context cont, String key, int def) {
		return prefs(cont).getInt(key, def);
	}

	public static void saveString(Context cont, String key, String value) {
		prefs(cont).edit().putString(key, value).apply();
	}

	public static void saveInt(Context cont, String key, int value) {
		prefs(cont).edit().putInt(key, value).apply();
	}
}
