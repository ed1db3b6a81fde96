/*
 * Reads the default shared preferences; getStringInInt reads an integer setting that is stored as
 * a string.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferenceHelper {
	private SharedPreferences sp;

	public PreferenceHelper(Context context) {
		sp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public int getStringInInt(String key, String defValue) {
		// The stored string, or defValue when the key is missing, must be a decimal integer;
		// otherwise parseInt throws NumberFormatException.
		return Integer.parseInt(sp.getString(key, defValue));
	}
}
