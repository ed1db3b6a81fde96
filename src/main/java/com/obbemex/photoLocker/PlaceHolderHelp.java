package com.obbemex.photoLocker;

import android.os.Bundle;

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

		keepBehindPin();
	}
}
