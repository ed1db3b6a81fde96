/*
 * Mails the stored password to a recovery address on a background thread, and reports progress
 * with toasts posted through the handler. The caller passes the recipient and the password, in
 * that order, to execute. doInBackground stamps the subject and body with the current time, sends
 * the mail, and returns false only when sending throws.
 */
package com.obbemex.photoLocker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import encryption.KeyEncryption;

import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.NoSuchPaddingException;

import library.ToastUtils;

import mail.Mail;

public class PinSendingTask extends AsyncTask<String, Void, Boolean> {
	private Handler handler;
	private Context context;
	
	public PinSendingTask(Context context, Handler handler) {
		this.handler = handler;
		this.context = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		handler.post(new Runnable() {
			@Override
			public void run() {
				ToastUtils.show(context, context.getString(R.string.msg_send_pin_in_process));
			}
		});
	}
	
	@Override
	protected Boolean doInBackground(String... params) {
		// params needs at least two entries: index 0 is the recipient and index 1 the password.
		// Fewer entries throw ArrayIndexOutOfBoundsException.
		String recEmail = params[0];
		String password = params[1];

		KeyEncryption keyEnc = null;
		try {
			keyEnc = new KeyEncryption();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		if (keyEnc != null) {
			// The pattern uses a 12-hour clock with an AM/PM marker, and the month name follows
			// the default locale.
			SimpleDateFormat dtFormat = new SimpleDateFormat(
					"dd/MMM/yyyy hh:mm aaa");
			String date = dtFormat.format(new Date());

			// Both Mail constructor arguments are kept encrypted and are decrypted with
			// KeyEncryption only at send time.
			Mail m = new Mail(keyEnc.decryptString("OvlICzZp7JDPlbuUoN/o0S0TxFXThm2P6rZO/IfP"),
					keyEnc.decryptString("K/JFSGE54oX6q+M="));
			m.setTo(new String[] { recEmail });

			m.setFrom("noreply@sender.example");

			m.setSubject(context.getString(R.string.msg_mail_subject, date));

			m.setBody(context.getString(R.string.msg_mail_body, password, date));
			try {
				m.send();

				// The toast is posted to the handler because this code runs off the UI thread.
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(context, context.getString(R.string.msg_send_pin_success));
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
				handler.post(new Runnable() {
					@Override
					public void run() {
						ToastUtils.show(context, context.getString(R.string.msg_send_pin_failed));
					}
				});
				return false;
			}
		}
		return true;
	}
}
