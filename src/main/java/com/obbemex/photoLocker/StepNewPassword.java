/*
 * First setup step: it hosts a PasswordDialog in SET_PASS mode. When the dialog calls setPassword,
 * it starts StepEmail for a result, passing the password in the "SECRET_KEY" extra. A RESULT_OK
 * for REQUEST_CODE resets the dialog; the status and other dialog callbacks do nothing here.
 */
package com.obbemex.photoLocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import com.norbsoft.typefacehelper.TypefaceHelper;

import fragments.PasswordDialog;

public class StepNewPassword extends ActionBarActivity implements PasswordDialog.OnSetPassword {
	@Override
	public void setStatus(boolean status) {
	}


	@Override
	public void setStatus(DialogFragment dialog, boolean status, Runnable r) {
		
	}
	
	private  PasswordDialog passwordDialog;
	/**
	 * Container id inside R.layout.main, also used to find the existing dialog after recreation.
	 */
	private static final int CONTENT_VIEW_ID = R.id.contents;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			View view = getLayoutInflater().inflate(R.layout.main, null);
			setContentView(view);
			TypefaceHelper.typeface(view);
			
			getSupportActionBar().hide(); // hiding actionbar
			
			showChangePasswordDialog();
	}
	
	private void showChangePasswordDialog() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = fm.findFragmentById(CONTENT_VIEW_ID);
		// Only the first creation adds a new PasswordDialog. After recreation the existing
		// fragment is reused, so passwordDialog is always assigned.
		if(f == null) {
			passwordDialog = new PasswordDialog(PasswordDialog.MODE.SET_PASS);
			fm.beginTransaction().add(CONTENT_VIEW_ID, passwordDialog).commit();
		} else{
			passwordDialog = (PasswordDialog) f;
		}
		
	}

	@Override
	public void onDismiss() {}

	@Override
	public void onChangeEmailRecently() {}

	@Override
	public void setPassword(String result) {
		startIntent(result);
	}

	private static final int REQUEST_CODE = 939;

	private void startIntent(String pass) {
		Intent i = new Intent(this, StepEmail.class);
		i.putExtra("SECRET_KEY", pass);
		startActivityForResult(i, REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_CODE:
			if(resultCode == RESULT_OK) {
				passwordDialog.reset();
			}
			break;
		default:
			break;
		}
	}


}
