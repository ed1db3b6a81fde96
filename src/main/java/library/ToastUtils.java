/*
 * Shows short toasts from a string resource or from text, and writes debug log lines under one
 * fixed tag.
 */
package library;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class ToastUtils {
	private static final String TAG = "PL";

	public static void show(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void show(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public static void log(String msg) {
		Log.d(TAG, msg);
	}
}
