/*
 * Opens the main locker screen when an incoming intent's LOCKER_PASS extra matches the stored
 * login password. It first rebuilds Common.SECRET_KEY from the encrypted SECRET_KEY preference. It
 * then checks the password, stamps mLastPause on the application object and starts PhotoLocker as
 * a new, cleared task.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.Login;
import com.obbemex.photoLocker.MyApplication;
import com.obbemex.photoLocker.PhotoLocker;
import com.obbemex.photoLocker.ResultErrorException;

import encryption.Encryption;
import encryption.KeyEncryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class LauncherBroadcast extends BroadcastReceiver {
	private SharedPreferences sp;

	@Override
	public void onReceive(Context context, Intent intent){  
		Bundle bundle = intent.getExtras();
		// Intents without extras are ignored entirely, even before key setup.
		if (bundle != null) {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			try {
				// Key setup runs before the password check, and a ResultErrorException here is
				// only logged, so the check still goes ahead.
				setupKey(context);
			} catch (ResultErrorException e) {
				e.printStackTrace();
			}
			System.out.println("Launcher Broadcast Called");
			String password = intent.getStringExtra("LOCKER_PASS");
			if(password != null) {
				System.out.println("Password not null");
				Login login = Login.getLoginInstance(context); 
				if(login.isMatchEx(password)) {
					System.out.println("Password matched");
					((MyApplication)context.getApplicationContext()).mLastPause = System.currentTimeMillis();
					Intent i = new Intent(context, PhotoLocker.class);
					// CLEAR_TASK together with NEW_TASK replaces any existing task for the
					// activity, so PhotoLocker starts as the task's root.
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(i);
				}
			}
		}
	}

	/**
	 * Decrypts the stored key string with KeyEncryption and turns the result into the key object
	 * held in the static Common.SECRET_KEY. With no stored value, the empty default string is what
	 * gets decrypted.
	 */
	private void setupKey(Context context) throws ResultErrorException{
		//Initialize Key Encryption from Shared Preferences
		KeyEncryption keyEnc = null;
		try {
			keyEnc = new KeyEncryption();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		String key = sp.getString("SECRET_KEY", "");
		String decKey = keyEnc.decryptString(key);
		Common.SECRET_KEY = Encryption.generateKey(decKey);
	}

}
