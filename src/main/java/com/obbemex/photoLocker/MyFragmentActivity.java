package com.obbemex.photoLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBarActivity;

/**
 * Base of the app's screens that use the support action bar and fragments.
 */
public class MyFragmentActivity extends ActionBarActivity {

	private BroadcastReceiver logoutReceiver;

	/**
	 * For a screen behind the PIN, called in onCreate: it closes on the logout broadcast and, when
	 * resumed more than 5 s after the app was left, goes back to the PIN.
	 */
	protected void keepBehindPin() {
		logoutReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		registerReceiver(logoutReceiver, new IntentFilter("com.package.ACTION_LOGOUT"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (logoutReceiver != null) ((MyApplication) getApplication()).mLastPause = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (logoutReceiver != null
				&& System.currentTimeMillis() - ((MyApplication) getApplication()).mLastPause > 5000) {
			LoginControl.startLoginScreen(this);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (logoutReceiver != null) unregisterReceiver(logoutReceiver);
		super.onDestroy();
	}
}
