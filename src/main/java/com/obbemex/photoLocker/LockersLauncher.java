/*
 * Shows a chooser between the two lockers and hands off to the one picked. The first entry starts
 * PhotoLocker in a fresh task; the second broadcasts CUSTOM_INTENT_URI to PHOTO_LOCKER_PACKAGE
 * with the LOCKER_PASS extra copied from the launching intent. Any tap on the list, or receiving
 * BROADCAST_ACTION while open, sends BROADCAST_ACTION_SEND. Dismissing the dialog finishes the
 * activity.
 */
package com.obbemex.photoLocker;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ArrayAdapter;

public class LockersLauncher extends MyFragmentActivity {
	
	private static final int IMAGE_LOCKER = 0;
	
	private static final int VIDEO_LOCKER = 1;

	/**
	 * Set from the LOCKER_PASS extra in onCreate and forwarded only by startVideoLocker.
	 */
	private String password = "";

	private AlertDialog dialog;

	public static final String BROADCAST_ACTION = "com.obbemex.photoLocker.LockersLauncher";
	
	public static final String BROADCAST_ACTION_SEND = "com.obbemex.videoLocker.LockersLauncher";

	private BroadcastReceiver mEndLauncherReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			sendBroadcast();
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		showDialog();
		// Reading the password after the dialog is shown still works, because a choice can only
		// arrive on a later UI event.
		password = getPasswordFromIntent();
		registerEndLauncherReceiver();
	}

	private void registerEndLauncherReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BROADCAST_ACTION);
		registerReceiver(mEndLauncherReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		// Paired with the registration in onCreate, so the receiver stays active for the
		// activity's whole life.
		unregisterReceiver(mEndLauncherReceiver);
		super.onDestroy();
	}
	
	/**
	 * This no-argument overload broadcasts BROADCAST_ACTION_SEND. The one-argument calls inside it
	 * and in startVideoLocker are the framework's Context.sendBroadcast(Intent).
	 */
	private void sendBroadcast() {
		Intent intent = new Intent();
	    intent.setAction(BROADCAST_ACTION_SEND);
	    this.sendBroadcast(intent);
	}
	
	public void showDialog() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, 
				R.array.locker_names, android.R.layout.simple_dropdown_item_1line);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setAdapter(adapter, mOnClickListener)
			.setTitle(R.string.choose_app);
		dialog = builder.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		dialog.show();
	}

	private String getPasswordFromIntent() {
		String pass = "";
		if (getIntent().getExtras() != null) {
			// Returns null, not "", when extras exist but lack LOCKER_PASS, and that null is what
			// startVideoLocker then puts in the extra.
			pass = getIntent().getStringExtra("LOCKER_PASS");
		}
		return pass;
	}
	
	private void startPhotoLocker() {
		Intent i = new Intent(this, PhotoLocker.class);
		// CLEAR_TASK together with NEW_TASK removes the target task's existing activities before
		// PhotoLocker starts.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	private void startVideoLocker() {
		Intent i = new Intent();
		i.setAction(Constants.CUSTOM_INTENT_URI);
		i.setPackage(Constants.PHOTO_LOCKER_PACKAGE);
		i.putExtra("LOCKER_PASS", password);
		sendBroadcast(i);
		finish();
	}
	
	private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
			switch (which) {
			case IMAGE_LOCKER:
				startPhotoLocker();
				break;
			case VIDEO_LOCKER:
				startVideoLocker();
				break;
			default:
				break;
			}
			sendBroadcast();
		}
	};
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
