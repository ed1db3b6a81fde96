/*
 * Hosts a PasswordDialog for setting a new password, then closes itself. When the dialog delivers
 * a password, setPassword stores it through Login and, if that succeeds, mails it to the recovery
 * address with PinSendingTask. A logout broadcast receiver is registered in onCreate and removed
 * in onDestroy, and it closes the screen. The onPause/onResume pair sends the user back to the
 * login screen after more than five seconds away.
 */
package com.obbemex.photoLocker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;

import fragments.PasswordDialog;

import library.ToastUtils;

/**
 * Change password
 */
public class PlaceHolder extends MyFragmentActivity implements PasswordDialog.OnSetPassword {
    private static final String tag = "CHANGE_PASSWORD";
    private PasswordDialog passwordDialog;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        passwordDialog = new PasswordDialog();
        passwordDialog.show(getSupportFragmentManager(), tag);

        // Log out listener
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        // The matching unregister in onDestroy must stay, or the registered receiver outlives the
        // activity.
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void setPassword(String result) {
        Login login = Login.getLoginInstance(this);
        // On failure only an error toast is shown, and the recovery mail is skipped.
        if (!login.changePassword(result))
            ToastUtils.show(this, R.string.err_password_change_fail);
        else {
            try {
                String recEmail = login.getRecoveryEmail();

                // The mail is sent only when an address is set and differs, ignoring case, from
                // the default address.
                if (recEmail != null && !recEmail.equalsIgnoreCase("default@mail.example")) {
                    
                    // new Handler() binds to the looper of the thread calling setPassword, so the
                    // task's toasts run there.
                    new PinSendingTask(this, new Handler()).execute(login.getRecoveryEmail(), login.getPassword());
                }
                
            } catch (ResultErrorException e) {
                e.printStackTrace();
            }
        }
        // Every branch ends here, so the screen closes whether the change and the mail succeeded
        // or not.
        finish();
    }   

    @Override
    public void setStatus(boolean pass) {}

    @Override
    public void onDismiss() {
        finish();
    }

    @Override
    public void setStatus(DialogFragment dialog, boolean pass, Runnable r) {}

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
        // A gap above 5000 ms, such as 6000 ms, opens the login screen and closes this one. A gap
        // of 5000 ms or less resumes normally.
        if (System.currentTimeMillis() - app.mLastPause > 5000) {
            LoginControl.startLoginScreen(this);
            finish();
        }
    }

    @Override
    public void onChangeEmailRecently() {
    }
}
