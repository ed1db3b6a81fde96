/*
 * Asks the content provider at CONTENT_URI for its is_stealth column and reports true when the
 * first row holds a value above zero. A null cursor yields false.
 */
package com.obbemex.photoLocker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class LockerStealthChecker {
	private static final String BASE_PATH = "shares";
	
	private static final String AUTHORITY = "com.obbemex.videolocker10.SharedProvider";
	
	public static final Uri CONTENT_URI =
		      Uri.parse("content://" + AUTHORITY
		          + "/" + BASE_PATH
		          );
	
	private static String[] projections = {"is_stealth"};
	
	public static boolean isLockerStealthModeOn(Context context) {
		Cursor cursor = context.getContentResolver().query(CONTENT_URI, projections, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int isStealth = cursor.getInt(cursor.getColumnIndex("is_stealth"));
			cursor.close();
			// Any positive integer counts as on; zero or a negative value counts as off.
			if (isStealth > 0) return true;
		}
		return false;
	}
}
