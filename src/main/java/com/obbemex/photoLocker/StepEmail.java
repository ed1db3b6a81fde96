/*
 * Second setup step: it hosts EmailDialog and finishes setup once the dialog reports an email. An
 * address on one of the listed carrier domains first gets a warning dialog. Choosing to continue,
 * or entering any other domain, leads to writeSetupToFile. That method derives the secret key from
 * default_email, encrypts the password and email into the app configuration, stores the encrypted
 * key in preferences, marks setup done, creates the default folders and opens PhotoLocker. Going
 * back returns to StepNewPassword.
 */
package com.obbemex.photoLocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import database.DbAdapter;

import encryption.Encryption;
import encryption.KeyEncryption;

import folders.CFolder;

import fragments.EmailDialog;

import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.NoSuchPaddingException;

import library.FileUtils;
import library.ToastUtils;

import util.AppConfiguration;
import util.MDialogHelper;

public class StepEmail extends MyFragmentActivity implements EmailDialog.OnSetResult {

	private static final int CONTENT_VIEW_ID = 100004;
	private SharedPreferences sp;
	private AppConfiguration appConfig;
	private String[] emailFilters = new String[] { 
		// Japan Carriers
		"docomo.ne.jp", 
		"mopera.net", 
		"softbank.ne.jp", 
		"vodafone.ne.jp", 
		"disney.ne.jp", 
		"i.softbank.jp", 
		"ezweb.ne.jp", 
		"biz.ezweb.ne.jp", 
		"ido.ne.jp", 
		"emnet.ne.jp", 
		"emobile.ne.jp", 
		"pdx.ne.jp",
		"willcom.com", 
		"wcm.ne.jp" 	
	};


	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		frame.setId(CONTENT_VIEW_ID);
		setContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		
		getSupportActionBar().hide();
		FragmentManager fm = getSupportFragmentManager();
		// After recreation the fragment manager restores the existing EmailDialog, so a new one is
		// added only on first creation.
		Fragment f = fm.findFragmentById(CONTENT_VIEW_ID);
		if(f == null) {
			fm.beginTransaction().add(CONTENT_VIEW_ID, new EmailDialog()).commit();
		}

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		appConfig = new AppConfiguration(AppConfiguration.IMAGE_CONFIG_PATH);
	}

	private boolean writeSetupToFile(String email, String default_email, String pass) {

		Encryption enc = null;
		KeyEncryption keyEnc = null;
		try {
			enc = new Encryption();
			keyEnc = new KeyEncryption();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}

		try {
			// Common.SECRET_KEY is set from default_email before it is handed to enc, so the
			// password and the email are both encrypted with that key.
			Common.SECRET_KEY = Encryption.generateKey(default_email);
		} catch (ResultErrorException e) {
			e.printStackTrace();
		}
		enc.setKey(Common.SECRET_KEY);
		
		String encPass = "", encEmail = "";
		try {
			encPass = enc.encryptString(pass);
			encEmail = enc.encryptString(email);
		} catch (ResultErrorException e) {
			e.printStackTrace();
		}
		

		// create the initial folder structure
		initialize();
		appConfig.saveAppConfig(encPass, encEmail);
		
		// The key is kept encrypted in preferences under "SECRET_KEY". A null result closes the
		// screen before setup is marked done.
		String key = keyEnc.encryptString(default_email);
		if(key != null) {
			sp.edit().putString("SECRET_KEY", key).commit();
		} else {
			ToastUtils.log("ERROR IN SETTING UP KEY, KEY REQUIRED");
			finish();
			return false;
		}	
		// Setup is marked done only after the key has been stored; the default folders and
		// PhotoLocker follow.
		setInitialSetupDone();		
		createDefaultFolders();
		startIntent();		
		return false;
	}

	private void initialize() {
		String rootPath = Common.getRootPath();
		if (!FileUtils.isFolderExists(rootPath)) {
			if(!FileUtils.createFolder(rootPath)) {
				ToastUtils.show(this, R.string.err_folder_exists);						
			}
		}

	}

	private void startIntent() {

		MyApplication app = (MyApplication) getApplication();
		// Refreshes the shared pause time, so any time-out check against mLastPause counts from
		// this launch rather than from an older pause.
		app.mLastPause = System.currentTimeMillis();
		Intent i = new Intent(this, PhotoLocker.class);
		startActivity(i);
	}

	private void setInitialSetupDone() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("PREFS_INITIAL_SETUP", true).commit();
	}


	private void createDefaultFolders() {
		DbAdapter dbAdapter = DbAdapter.getSingleInstance();
		final String[] defFolders = getResources().getStringArray(R.array.default_folders);
		// Each name in R.array.default_folders gets a folder under the root, a thumbnails folder
		// and an unlocked database record with id 0.
		for(String folder:defFolders) {
			String path = Common.getFullPath(folder);
			FileUtils.createFolder(path);
			FileUtils.createFolder(Common.getThumbsPath(path));
			dbAdapter.saveFolder(new CFolder(0, folder, path, false));
		}

	}

	@Override
	public void onNext(final String email, final String default_email, final String pass) {
		// Without an "@", domain and domainWithAdd both stay the whole email. With more than one,
		// "a@b@c" yields domain "b".
		String domain = email, domainWithAdd = email;
		if(email != null) {
			String[] arrays = email.split("@");
			if(arrays.length > 1) {
				domain = arrays[1];
				domainWithAdd = "@" + domain;
			}
		}
		
		if(Arrays.asList(emailFilters).contains(domain)) {
			MaterialDialog.Builder builder = MDialogHelper.getBuilder(this);
			builder.title(R.string.email_warning_title);
			builder.content(getString(R.string.email_warning_msg, domainWithAdd, email));
			builder.positiveText(R.string.email_warning_continue);
			builder.negativeText(R.string.email_warning_change);	
			builder.callback(new MaterialDialog.ButtonCallback() {
				
				@Override
				public void onPositive(MaterialDialog dialog) {
					super.onPositive(dialog);
					writeSetupToFile(email, default_email, pass);
					finish();
				}
				
				@Override
				public void onNegative(MaterialDialog dialog) {
					super.onNegative(dialog);
					dialog.dismiss();
				}
			});		
			builder.show();
		} else {
			writeSetupToFile(email, default_email, pass);
			finish();
		}
	}

	@Override
	public void onDismiss() {}

	@Override
	public void onBack() {
		// Returns to the password step with the clear flags and closes this one.
		startActivity(new Intent(this, StepNewPassword.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		finish();
	}
}
