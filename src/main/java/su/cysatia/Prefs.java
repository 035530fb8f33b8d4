/*
 * Reads display settings from the default shared preferences, with a fixed default for each unset
 * key: logging off, font size 14, maximum width 0 and 20 rows per page.
 */
package su.cysatia;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's display settings, read from the default shared preferences.
 */
public class Prefs {
	public static boolean getLogging(Context cont) {
		return PreferenceManager.getDefaultSharedPreferences(cont).getBoolean("Logging", false);
	}

	public static int getFontSize(Context cont) {
		return PreferenceManager.getDefaultSharedPreferences(cont).getInt("FontSize", 14);
	}

	/** 0 leaves the cell width unlimited. */
	public static int getMaxWidth(Context cont) {
		return PreferenceManager.getDefaultSharedPreferences(cont).getInt("MaxWidth", 0);
	}

	public static int getPageSize(Context cont) {
		return PreferenceManager.getDefaultSharedPreferences(cont).getInt("PageSize", 20);
	}
}
