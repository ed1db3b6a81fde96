/*
 * Both methods broadcast com.package.ACTION_LOGOUT first, then start an activity as the root of a
 * cleared new task. The one-argument form starts LoginScreen only when the mStealthMode preference
 * is false or unset. The two-argument form always starts the given class.
 */
package com.obbemex.photoLocker;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class LoginControl {
	public static void startLoginScreen(Context ctx) {
		Intent intent = new Intent();
		intent.setAction("com.package.ACTION_LOGOUT");
		ctx.sendBroadcast(intent);
		
		boolean isStealthMode = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("mStealthMode", false);
		if (!isStealthMode) {
			ctx.startActivity(new Intent(ctx, LoginScreen.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		}
	}
	
	public static void startLoginScreen(Context ctx, Class target) {
		Intent intent = new Intent();
		intent.setAction("com.package.ACTION_LOGOUT");
		ctx.sendBroadcast(intent);
		ctx.startActivity(new Intent(ctx, target).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
}
