/*
 * Login activity that decides on launch between a storage error, first-time setup, a
 * missing-config error and PIN entry. onCreate first needs writable storage, then reads the
 * "PREFS_INITIAL_SETUP" preference. If it is unset, startInitialSetup either offers recovery of an
 * existing config, warns about leftover ".pl" files, or wipes the root folder and opens
 * StepNewPassword. If it is set, setupKey rebuilds Common.SECRET_KEY from the stored encrypted key
 * before the verify panel or folder lock leads to PhotoLocker. Wrong PINs are counted in errCount,
 * and from the fifth one a recovery PIN is offered by email.
 */
package com.obbemex.photoLocker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import async.CleanDefaultFolderAsync;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.obbemex.houseads2.library.store.StoreManager;

import encryption.Encryption;
import encryption.KeyEncryption;

import fragments.PasswordDialog;
import fragments.RecoveryDialog;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

import library.AdsHelper;
import library.FileUtils;
import library.ToastUtils;

import util.AppConfiguration;
import util.MDialogHelper;
import util.Utils;

public class LoginScreen extends MyFragmentActivity implements
		PasswordDialog.OnSetPassword, RecoveryDialog.OnButtonClick {

	/**
	 * Tag under which the saved-pin dialog is shown, so promptRecoverySelection can find it again
	 * after the activity is recreated and reattach its listener.
	 */
	private final static String TAG_PASSWORD_VERIFY = "TAG_PASSWORD_VERIFY";
	public final static String INTENT_PASSWORD = "LOCKER_PASS";
	public StartUpHandler startUpHandler;
	private SharedPreferences sp;
	private PasswordDialog verifyPanel, savedPinDialog = null;
	private Login login;
	/**
	 * Wrong-PIN count shared by both PIN listeners; nothing in this class resets it, so every
	 * failure from the fifth on triggers the recovery path again.
	 */
	private int errCount;
	private RecoveryDialog recoverDialog = null;
	private AdView adView;

	@Override
	protected void onCreate(Bundle onSavedInstance) {
		super.onCreate(onSavedInstance);
		setContentView(R.layout.main_login);
		getSupportActionBar().hide();
		FragmentManager fm = getSupportFragmentManager();
		// When storage is not writable nothing else is set up (sp stays null) and only the alert
		// is shown, which closes the activity.
		if (!FileUtils.isWritable()) {
			noSdCardAlert();
		} else {
			removeAds();
			initialize();
			startUpHandler = new StartUpHandler();
			sp = PreferenceManager.getDefaultSharedPreferences(this);
			// Within this class the flag is set to true only by setInitialSetupDone, after the
			// saved PIN has been verified in the recovery flow.
			if (!sp.getBoolean("PREFS_INITIAL_SETUP", false)) {
				startInitialSetup();
			} else {
				if (!FileUtils.isConfigFileExist()) {
					noConfigAlert();
				} else {
                    // setupKey runs before Login is created and before PhotoLocker can open, so
                    // Common.SECRET_KEY is already in place for both.
                    setupKey();
					login = new Login(this);
					Fragment f = getSupportFragmentManager().findFragmentById(
							R.id.login_panel);
					// On recreation the existing panel fragment is reused, so a second panel is
					// not added on top of the first.
					if (f == null) {
						verifyPanel = new PasswordDialog(PasswordDialog.MODE.VERIFY_MODE);
						fm.beginTransaction().add(R.id.login_panel, verifyPanel)
								.commit();
					} else {
						verifyPanel = (PasswordDialog) f;
					}
					// With folder lock enabled the activity goes straight to PhotoLocker;
					// otherwise the verify panel stays and setStatus drives what happens next.
					startMainScreen();
				}
			}
		}
	}

	/**
	 * Ads load only in non-PRO builds in portrait; in landscape or PRO the ad view is removed from
	 * the root layout. If either view is missing, nothing changes.
	 */
	private void removeAds() {
		RelativeLayout cont = (RelativeLayout)findViewById(R.id.rootView);
		adView = (AdView)findViewById(R.id.adView);
		if (cont != null && adView != null) {
			if (Constants.VER != StoreManager.VERSION.PRO) {
				if (!Utils.Orientation.isLandScaple(this)) {
					AdsHelper.initialiseAds(this, adView);
				} else {
					cont.removeView(adView);
				}
			} else {
				cont.removeView(adView);
			}
		}
	}
	
	private void startMainScreen() {
		if (isFolderLock()) {
			 startPhotoLocker();			
		}
	}
	
	private boolean isFolderLock() {
		return sp.getBoolean("mLockFolder", false);
	}

	/**
	 * Reads the encrypted "SECRET_KEY" preference, decrypts it with KeyEncryption and derives
	 * Common.SECRET_KEY from the result through Encryption.generateKey. A ResultErrorException is
	 * only logged and leaves the previous key in place.
	 */
	private void setupKey() {
        KeyEncryption keyEnc = null;
        try {
            keyEnc = new KeyEncryption();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        String encKey = sp.getString("SECRET_KEY", null);
        String decKey = keyEnc.decryptString(encKey);
        try {
            Common.SECRET_KEY = Encryption.generateKey(decKey);
        } catch (ResultErrorException e) {
            e.printStackTrace();
        }
    }

	/**
	 * Deletes the whole root folder tree if it exists; the callers then run initialize to recreate
	 * it empty.
	 */
	private void cleanDefaultFolder() {
		File f = new File(Common.getRootPath());
		if (f.exists())
		FileUtils.DeleteRecursive(f);
	}
	
	/**
	 * Creates the root folder if it is missing; the failure toast is posted to the UI thread.
	 */
	public void initialize() {
		 String rootPath = Common.getRootPath();
		 if (!FileUtils.isFolderExists(rootPath)) {
			 if (!FileUtils.createFolder(rootPath))
			 runOnUiThread(new Runnable() {

				@Override
				public void run() {
					 ToastUtils.show(LoginScreen.this, R.string.err_folder_exists);					
				}
			 });			 
		 }
	}
	
	/**
	 * Listener for the saved-pin dialog of the recovery flow, kept apart from the activity's own
	 * listener, which serves the login panel.
	 */
	private PasswordDialog.OnSetPassword mOnPasswordDialog = new PasswordDialog.OnSetPassword() {

		@Override
		public void setPassword(String result) {
		}

		@Override
		public void setStatus(boolean pass) {
			// Success runs recoverFolder, commits the setup flag (so the next launch takes the
			// verify branch), stamps mLastPause with the current time and opens PhotoLocker.
			if (pass) {
				startUpHandler.recoverFolder();
				setInitialSetupDone();
				((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
				startPhotoLocker();
			} else {
				errCount++;
				ToastUtils.show(LoginScreen.this, R.string.err_wrong_password);
				// The second failure reveals the change-email option. From the fifth on, a
				// recovery PIN is offered only if a stored recovery email exists and differs from
				// the placeholder address.
				if (errCount == 2) {
					savedPinDialog.setChangeEmailVisibility(true);
				} 
				if (errCount >= 5) {
					if (login == null) {
						login = Login.getLoginInstance(LoginScreen.this);
					}
					try {
						String recEmail = login.getRecoveryEmail();
						if (recEmail != null && !recEmail.equalsIgnoreCase("default@mail.example")) {
							sendRecoveryPin();
						}
					} catch (ResultErrorException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		public void setStatus(DialogFragment dialog, boolean pass, Runnable r) {
			
		}

		// Dismissing the saved-pin dialog closes the activity.
		@Override
		public void onDismiss() {
			finish();			
		}

		@Override
		public void onChangeEmailRecently() {
			showChangeEncryptionKey();
		}
	};

	private void noSdCardAlert() {
		MDialogHelper
				.getBuilder(this)
				.iconRes(R.drawable.ic_launcher)
				.title(R.string.app_name)
				.content(R.string.err_required_sd)
				.positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						finish();
					}
				}).show();
	}

	private void noConfigAlert() {
		// Linkify makes addresses and links in the message tappable; LinkMovementMethod is what
		// lets the TextView react to those taps.
		SpannableString msg = new SpannableString(getString(R.string.err_missing_config));
		Linkify.addLinks(msg, Linkify.ALL);
		View view = getLayoutInflater().inflate(R.layout.config_missing, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		TextView warning = (TextView)view.findViewById(R.id.warning);
		text.setText(msg, TextView.BufferType.SPANNABLE);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		warning.setText(getString(R.string.err_restart_device));
		MDialogHelper.getBuilder(this)
				.iconRes(R.drawable.ic_launcher)
				.title(R.string.err_launch_error).customView(view, false)
				.positiveText(R.string.ok).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						finish();
					}
				}).build().show();
	}

	/**
	 * Returns false as soon as an immediate subdirectory holds a file whose name ends in ".pl",
	 * and true otherwise, including a missing folder or a failed listing. Only one level is
	 * searched: parent/a/x.pl gives false, while a lone parent/x.pl gives true.
	 */
	public boolean checkIfPLEmpty(String parentFolder) {
		File parentFold = new File(parentFolder);
		if (parentFold.exists()) {
			File[] files = parentFold.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return pathname.isDirectory();
				}
			});
			if (files != null && files.length != 0) {
				for (File file : files) {
					File[] plFiles = file.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".pl");
						}
					});
					if (plFiles != null && plFiles.length > 0) {
						return false;
					}
				} 
				return true;
			} else {
				return true;
			}
		} else {
			return true;
		}
		
	}
	
	/**
	 * Shows the recovery email and, on Send, starts PinSendingTask with that email and the
	 * password. recEmail stays "" in the message if the lookup fails.
	 */
	private void sendRecoveryPin() {
		String recEmail = "";
		try {
			recEmail = login.getRecoveryEmail();
		} catch (ResultErrorException e1) {
			e1.printStackTrace();
		}
		MDialogHelper
				.getBuilder(this)
				.title(R.string.pin_recovery)
				.iconRes(R.drawable.ic_launcher)
				.content(getString(R.string.err_password_forget, recEmail))
				.positiveText(R.string.send)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						if (login == null) {
							login = Login.getLoginInstance(LoginScreen.this);
						}
						try {
							new PinSendingTask(LoginScreen.this, new Handler())
									.execute(login.getRecoveryEmail(),
											login.getPassword());
						} catch (ResultErrorException e) {
							e.printStackTrace();
						}
					}
				}).show();
	}

	/**
	 * An existing config leads to recovery. Otherwise leftover ".pl" files in the locker path lead
	 * to the detection dialog. With neither, the root folder is wiped and recreated before setup
	 * starts.
	 */
	private void startInitialSetup() {
		if (startUpHandler.isConfigFileExists()) {
			promptRecoverySelection();
		} else {
			if (!checkIfPLEmpty(AppConfiguration.PHOTO_LOCKER_PATH)) {
				showErrorDetectionDialog();
			} else {
				cleanDefaultFolder();
				initialize();				
				startSetupScreen();
			}
		}
	}
	
	/**
	 * Deletion needs two confirmations, and cancelling at either step finishes the activity.
	 */
	private void showErrorDetectionDialog() {
		SpannableString msg = new SpannableString(getString(R.string.err_detection_error_msg));
		Linkify.addLinks(msg, Linkify.ALL);
		View view = getLayoutInflater().inflate(R.layout.config_missing, null);
		TextView text = (TextView) view.findViewById(R.id.text);
		TextView warning = (TextView)view.findViewById(R.id.warning);
		warning.setVisibility(View.GONE);
		text.setText(msg, TextView.BufferType.SPANNABLE);
		text.setMovementMethod(LinkMovementMethod.getInstance());		
		MDialogHelper.getBuilder(this)
				.iconRes(R.drawable.ic_launcher)
				.title(R.string.detection_error_title).customView(view, false)
				.positiveText(R.string.confirm)
				.negativeText(R.string.cancel).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						MDialogHelper.getBuilder(LoginScreen.this)
						   .title(R.string.warning)
						   .content(R.string.deletion_continue_ask)
						   .positiveText(R.string.ok)
						   .negativeText(R.string.cancel)
						   .callback(new MaterialDialog.ButtonCallback() {

							@Override
							public void onPositive(MaterialDialog dialog) {
								super.onPositive(dialog);  
								cleanDefaultFolder();
								initialize();
								startSetupScreen();
							}
							
							@Override
							public void onNegative(MaterialDialog dialog) {
								super.onNegative(dialog);
								finish();
							}
						})
						   .show();
					}
					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						finish();
					}
				}).build().show();
	}

	/**
	 * The key comes from the device's Google account email. It is stored encrypted under
	 * "SECRET_KEY" and is also used directly for Common.SECRET_KEY, so setupKey later rebuilds the
	 * same key after decrypting it. If encryption returns null, the activity finishes with no key
	 * set.
	 */
	private void promptRecoverySelection() {
		String email = Utils.GoogleAccount.getGoogleAccounts(this);
        KeyEncryption keyEnc = null;
        try {
            keyEnc = new KeyEncryption();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        String key = keyEnc.encryptString(email);
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        if (key != null) {
            sp.edit().putString("SECRET_KEY", key).commit();
        } else {
            ToastUtils.log("ERROR IN SETTING UP KEY, KEY REQUIRED");
            finish();
            return;
        }
        try {
            Common.SECRET_KEY = Encryption.generateKey(email);
        } catch (ResultErrorException e) {
            e.printStackTrace();
        }

		FragmentManager fm = getSupportFragmentManager();
		// Reattaches mOnPasswordDialog to a saved-pin dialog that survived recreation, so its
		// results still arrive here.
		Fragment f = fm.findFragmentByTag(TAG_PASSWORD_VERIFY);
		if (f != null) {
			savedPinDialog = (PasswordDialog)f;
			savedPinDialog.setResultListener(mOnPasswordDialog);
		}
		// Removes any earlier recovery dialog so only one is ever shown under that tag.
		Fragment recDlg = fm.findFragmentByTag("recover_dialog");
		if (recDlg != null) {
			fm.beginTransaction().remove(recDlg).commit();
		}
		RecoveryDialog recoverDialog = new RecoveryDialog();
		recoverDialog.show(getSupportFragmentManager(), "recover_dialog");
	}

	private void showConfirmation() {
		String s;
		// LITE builds get the plain delete message; all other builds also get the upgrade note
		// appended.
		if (Constants.VER == StoreManager.VERSION.LITE) s = getString(R.string.msg_delete);
		else s = getString(R.string.msg_delete) + getString(R.string.msg_upgrade_from_lite);
		MDialogHelper
				.getBuilder(this).title(R.string.warning)
				.content(s)
				.positiveText(R.string.confirm).callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						CleanDefaultFolderAsync task = new CleanDefaultFolderAsync(LoginScreen.this);
						task.execute();
					}
				}).show();		
	}
	
	private void verifyPassworDialog() {
		savedPinDialog = new PasswordDialog(PasswordDialog.MODE.VERIFY_MODE);
		savedPinDialog.setInstruction(getString(R.string.msg_enter_saved_pin));
		savedPinDialog.setResultListener(mOnPasswordDialog);
		savedPinDialog.show(getSupportFragmentManager(), TAG_PASSWORD_VERIFY);
	}

	private void setInitialSetupDone() {
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putBoolean("PREFS_INITIAL_SETUP", true)
				.commit();
	}

	public void startSetupScreen() {
		// CLEAR_TOP and CLEAR_TASK, together with finish, keep Back from returning to this login
		// screen.
		Intent i = new Intent(this, StepNewPassword.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(i);
		finish();
	}

	/**
	 * Static entry point: it sends the logout broadcast first, so any receiver registered for that
	 * action can close its screen, then starts this activity in a cleared task.
	 */
	public static void startLoginScreen(Context ctx) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.package.ACTION_LOGOUT");
		ctx.sendBroadcast(broadcastIntent);
		ctx.startActivity(new Intent(ctx, LoginScreen.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}

	private void startPhotoLocker() {
		Intent i = new Intent(this, PhotoLocker.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startIntent(i);
	}

	
	@Override
	protected void onResume() {
		super.onResume();
        // The same logout broadcast is sent on every resume, so screens opened behind the login
        // can close.
        killAllThePendingScreen();
		if (adView != null) {
			adView.resume();
		}
	}

    private void killAllThePendingScreen() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.package.ACTION_LOGOUT");
        sendBroadcast(broadcastIntent);
    }

	@Override
	protected void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
		if (recoverDialog != null && recoverDialog.getDialog().isShowing()) {
			recoverDialog.dismiss();
		}
		((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
	}
	
	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	private void startIntent(Intent i) {
		startActivity(i);
		finish();
	}

	@Override
	public void setPassword(String result) {
	}

	/**
	 * Result listener for verifyPanel. Success opens PhotoLocker. Failure shows the error as the
	 * panel's instruction and, from the fifth failure on, offers the recovery PIN each time.
	 */
	@Override
	public void setStatus(boolean pass) {
		if (pass) {
			startPhotoLocker();
		} else {
			verifyPanel.setInstruction(getString(R.string.err_wrong_password));
			errCount++;
			if (errCount >= 5) {
				sendRecoveryPin();
			}
		}
	}

	@Override
	public void setStatus(DialogFragment dialog, boolean pass, Runnable r) {
	}

	@Override
	public void onDismiss() {
	}

	/**
	 * RecoveryDialog's positive button asks for the saved PIN; the negative one leads to the
	 * delete confirmation.
	 */
	@Override
	public void onPositive() {
		verifyPassworDialog();
	}

	@Override
	public void onNegative() {		
		showConfirmation();
	}

	@Override
	public void onChangeEmailRecently() {
		
	}

	/**
	 * Prefills the field with the decrypted stored key text, or with the account email when none
	 * is stored. Confirming with non-empty text encrypts and stores it, rebuilds
	 * Common.SECRET_KEY, reinitialises Login and asks the user to re-enter the PIN; empty text
	 * does nothing.
	 */
	private void showChangeEncryptionKey() {
        KeyEncryption keyEnc = null;
        try {
            keyEnc = new KeyEncryption();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
		View view = getLayoutInflater().inflate(R.layout.change_encryption_key, null);
		final EditText text = (EditText) view.findViewById(R.id.change_email);

        TextView mDescr = (TextView)view.findViewById(R.id.description);
        mDescr.setText(getText(R.string.msg_encryption_explain));
        mDescr.setMovementMethod(LinkMovementMethod.getInstance());

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        String key = sp.getString("SECRET_KEY", null);
        if (key != null) {
            key = keyEnc.decryptString(key);
            text.setText(key);
        } else {
            String email = Utils.GoogleAccount.getGoogleAccounts(this);
            text.setText(email);
        }

        // keyEnc is assigned inside the try block, so it is copied to a final local that the
        // anonymous callback can capture.
        final KeyEncryption keyEnc2 = keyEnc;
		MDialogHelper.getBuilder(this)
				.title(R.string.change_encryption_key)
				.customView(view, false).positiveText(R.string.confirm)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
                        if (text.length() > 0) {
                            String email = text.getText().toString();
                            String key = keyEnc2.encryptString(email);
                            sp.edit().putString("SECRET_KEY", key).commit();
                            setupKey();
                            Login.reinit(LoginScreen.this);
                            login = Login.getLoginInstance(LoginScreen.this);
                            ToastUtils.show(LoginScreen.this, R.string.reenter_pin);
                        }
					}
				}).show();
	}
}
