/*
 * Lets the user change the recovery email through an EmailDialog opened in CHANGE_EMAIL mode.
 * onNext takes the entered address and extracts its domain. If the domain is in a fixed list, a
 * warning dialog appears: continue saves the address, while change or cancel just closes. Other
 * domains are saved at once. Each path of onNext ends the activity, and it keeps PlaceHolder's
 * logout receiver and five-second pause check against MyApplication.mLastPause.
 */
package com.obbemex.photoLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import fragments.EmailDialog;

import java.util.Arrays;

import library.ToastUtils;

import util.MDialogHelper;

public class PlaceHolderRecovery extends MyFragmentActivity implements EmailDialog.OnSetResult {
	private static final int CONTENT_VIEW_ID = 100024;
		
	/**
	 * Entries are compared exactly and case-sensitively with the text after the first '@'. A match
	 * routes onNext through the warning dialog.
	 */
	private String[] emailFilters = { "docomo.ne.jp", "mopera.net", "softbank.ne.jp", "vodafone.ne.jp", "disney.ne.jp", "i.softbank.jp", "ezweb.ne.jp", "biz.ezweb.ne.jp" , "ido.ne.jp", "emnet.ne.jp", "emobile.ne.jp", "pdx.ne.jp", "willcom.com", "wcm.ne.jp" };
	
	private String TAG = "RECOVERY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
				
		EmailDialog ed = new EmailDialog(EmailDialog.MODE.CHANGE_EMAIL);
		ed.show(getSupportFragmentManager(), "TEST");		
				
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

	@Override
	public void onNext(final String email, String default_email, String pass) {
				
		final Login login = Login.getLoginInstance(this);
							
		String domain = email;
		String domainWithAdd = email;
		if (email != null) {
			String arrays[] = email.split("@");
			if (arrays.length > 1) {
				domain = arrays[1];				
				domainWithAdd = "@"+domain;
			}
		}	
		
		if(Arrays.asList(emailFilters).contains(domain)) {
			
			MaterialDialog.Builder builder = MDialogHelper.getBuilder(this);
			builder.title(R.string.email_warning_title);
			
			// The message is formatted with the domain including its '@', followed by the full
			// address.
			String messages = getString(R.string.email_warning_msg, domainWithAdd, email);
			builder.content(messages);
			builder.positiveText(R.string.email_warning_continue);
			builder.negativeText(R.string.email_warning_change);
			builder.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					super.onPositive(dialog);
					
					// This is the same save-and-toast as the plain branch, run only after the user
					// confirms despite the warning.
					if (!login.changeRecoveryEmail(email)) {
						ToastUtils.show(PlaceHolderRecovery.this, R.string.err_email_change_fail);
					}
					else
						ToastUtils.show(PlaceHolderRecovery.this, R.string.msg_recovery_change_successfully);
					finish();
				}
				
				@Override
				public void onNegative(MaterialDialog dialog) {
					super.onNegative(dialog);
					dialog.dismiss();
					// Choosing change closes the whole screen instead of returning to the email
					// dialog.
					finish();
				}
			});
			// Dismissing the warning by back or outside touch also ends the activity, so no path
			// leaves it open.
			builder.cancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.show();
			
			
		}
		else {
			// The domain is not listed, so the address is saved without asking.
			if (!login.changeRecoveryEmail(email)) {
				ToastUtils.show(this, R.string.err_email_change_fail);
			}
			else
				ToastUtils.show(this, R.string.msg_recovery_change_successfully);
			finish();
			
		}	
		
	}

	@Override
	public void onBack() {
		finish();

	}

	/**
	 * Left empty, so dismissing the email dialog alone does not close this activity; onBack does.
	 */
	@Override
	public void onDismiss() {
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
	        MyApplication a = (MyApplication) getApplication();
	        // The same 5000 ms rule as the password screen: a longer absence forces a fresh login.
	        if (System.currentTimeMillis() - a.mLastPause > 5000) {
	            LoginControl.startLoginScreen(this);
	            finish();
	        }
	    }

}
