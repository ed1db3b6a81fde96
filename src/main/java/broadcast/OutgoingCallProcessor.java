/*
 * Watches outgoing calls and, when stealth mode is on, treats a dialed star followed by four to
 * eight digits as a locker password. On a match it cancels the call and opens PhotoLocker. The
 * exception is when a second installed locker shares the same password and locker stealth mode is
 * on; then it opens LockersLauncher and passes it the password. Key setup, both login checks and
 * the launch all run in that order inside one onReceive call.
 */
package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.LockerStealthChecker;
import com.obbemex.photoLocker.LockersLauncher;
import com.obbemex.photoLocker.Login;
import com.obbemex.photoLocker.MyApplication;
import com.obbemex.photoLocker.PhotoLocker;
import com.obbemex.photoLocker.ResultErrorException;

import encryption.Encryption;
import encryption.KeyEncryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import util.AppConfiguration;
import util.Utils;

public class OutgoingCallProcessor extends BroadcastReceiver {  
	private SharedPreferences sp;
	/**
	 * String.matches must cover the whole number, so "*1234" and "*12345678" pass, while "*123",
	 * "1234" and "*1234#" do not.
	 */
	private static final String REGEX_MATCH = "^\\*\\d{4,8}";

	@Override
	public void onReceive(Context context, Intent intent){  
		Bundle bundle = intent.getExtras();
		if (bundle != null) {
			sp = PreferenceManager.getDefaultSharedPreferences(context);
			// With stealth mode off, every call passes through untouched.
			boolean isStealthMode = sp.getBoolean("mStealthMode", false);
			if(isStealthMode){
				String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
				if(phoneNumber != null && phoneNumber.matches(REGEX_MATCH)){
					try {
						// Unlike LauncherBroadcast, a key setup failure here stops processing and
						// lets the call proceed.
						setupKey(context);
					} catch (ResultErrorException e) {
						e.printStackTrace();
						return;
					}
					// Drops the leading star, so "*1234" gives "1234".
					String extracted = phoneNumber.substring(1);
					Login login = Login.getLoginInstance(context);
					// The object comes from getImageLogin and is then repointed at
					// VIDEO_CONFIG_PATH before it is used.
					Login videoLogin = getImageLogin(context);
					videoLogin.resetConfigPath(AppConfiguration.VIDEO_CONFIG_PATH);
					boolean isInstalledLockersHaveSamePassword = false;
					// The passwords count as shared only when that package is installed and its
					// config is valid. If reading its password fails, pass stays empty and is
					// compared as it is.
					if(Utils.AppsManager.isAppInstalled(context, "com.obbemex.videolocker10") && videoLogin.appConfig.isConfigValid()){
						String pass = "";
						try {
							pass = videoLogin.getPassword();
						} catch (ResultErrorException e) {
							e.printStackTrace();
						}
						if(login.isMatchEx(pass)) isInstalledLockersHaveSamePassword = true;
					}
                    if(login.isMatchEx(extracted)){
                    	// Clearing the result data of the ordered outgoing-call broadcast cancels
                    	// the call, so the code is never dialed.
                    	setResultData(null);
                    	// Both conditions are needed for the combined launcher; otherwise the else
                    	// branch opens this app's own locker.
                    	if(isInstalledLockersHaveSamePassword && isLockerStealthModeOn(context)){
                    		Intent i = new Intent(context, LockersLauncher.class);
                    		i.putExtra("LOCKER_PASS", extracted);
                    		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    		context.startActivity(i);
                    		((MyApplication)context.getApplicationContext()).mLastPause = System.currentTimeMillis();
                    	} else {
                    		Intent i = new Intent(context, PhotoLocker.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(i);
                            ((MyApplication)context.getApplicationContext()).mLastPause = System.currentTimeMillis();
                    	}
                    }
				}
			}
		}
	}
	
	public boolean isLockerStealthModeOn(Context context){
		return LockerStealthChecker.isLockerStealthModeOn(context);
	}
	
	private Login getImageLogin(Context context){
		// A new Login object, so changing its config path does not touch the one returned by
		// getLoginInstance.
		Login imageLogin = new Login(context);
		imageLogin.resetConfigPath(AppConfiguration.IMAGE_CONFIG_PATH);
		return imageLogin;
	}
	
	/**
	 * Same key rebuild as in LauncherBroadcast; it has to run before login checks that depend on
	 * Common.SECRET_KEY.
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
