package com.obbemex.photoLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import fragments.HelpDialog;

/**
 * Shows the help topics; the dialog closes this screen when dismissed.
 */
public class PlaceHolderHelp extends MyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			new HelpDialog(true).show(getSupportFragmentManager(), "help");
		}

		// Log out listener
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		registerReceiver(receiver, intentFilter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("onReceive", "Logout in progress");
			finish();
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		((MyApplication) getApplication()).mLastPause = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication app = (MyApplication) getApplication();
		if (System.currentTimeMillis() - app.mLastPause > 5000) {
			LoginControl.startLoginScreen(this);
			finish();
		}
	}
}
