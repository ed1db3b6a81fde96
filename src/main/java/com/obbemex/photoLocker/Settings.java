/*
 * Preference screen for the app's options. It loads R.xml.settings, looks up each entry by key,
 * and routes clicks through onPreferenceClick and value changes through two change listeners.
 * Every change listener returns false, so the framework never stores those values itself: stealth
 * mode changes only through its dialog buttons, and folder lock and language set their own values.
 * The LITE build greys out stealth mode and sends its changes to an upgrade prompt; other builds
 * remove the upgrade entry. A logout broadcast closes the screen, and so does a resume after more
 * than five seconds away.
 */
package com.obbemex.photoLocker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.houseads.AdsActivity;
import com.obbemex.houseads2.library.store.StoreManager;

import util.MDialogHelper;
import util.UpgradeHelper;
import util.Utils;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	public static final String PREFS_CHANGE_PIN = "mChangePin";
	public static final String PREFS_LANGUAGE = "mLanguage";
	public static final String PREFS_SLIDE_DELAY = "mSlideDelay";
	public static final String PREFS_STEALTH_MODE = "mStealthMode";
	private static final String PREFS_ABOUT = "mAbout";
	public static final String PREFS_EULA = "mEula";
	public static final String PREFS_CHANGE_RECOVERY = "mChangeRecovery";
	public static final String PREFS_UPGRADE = "mUpgrade";
	public static final String PREFS_HELP = "mHelp";
	public final static String PREFS_FOLDER_LOCK = "mLockFolder";
	public final static String PREFS_DEFAULT_LOCATION = "mDefaultLocation";
	private final static String PREFS_CATEGORY_OTHER = "mOthers";

	private Preference mChangePin;
	private Preference mSlideDelay;
	private CheckBoxPreference mStealthMode;
	private Preference mAbout;	
	private Preference mChangeRecovery;
	private CheckBoxPreference mFolderLock;
	private Preference mUpgrade;
	private Preference mHelp;
	private Preference mLanguage;
	private PreferenceCategory mOthers;
	/**
	 * Created in the constructor so it exists before onCreate registers it; it finishes the
	 * activity when a logout broadcast arrives.
	 */
	BroadcastReceiver receiver;

	public Settings() {

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Log.d("onReceive", "Logout in progress");
				finish();
			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.settings);

		mChangePin = findPreference(PREFS_CHANGE_PIN);
		mSlideDelay = findPreference(PREFS_SLIDE_DELAY);
		mStealthMode = (CheckBoxPreference) findPreference(PREFS_STEALTH_MODE);
		mAbout = findPreference(PREFS_ABOUT);
		mChangeRecovery = findPreference(PREFS_CHANGE_RECOVERY);
		mFolderLock = (CheckBoxPreference) findPreference(PREFS_FOLDER_LOCK);
		mUpgrade = findPreference(PREFS_UPGRADE);
		mHelp = findPreference(PREFS_HELP);
		mOthers = (PreferenceCategory) findPreference(PREFS_CATEGORY_OTHER);
		mLanguage = findPreference(PREFS_LANGUAGE);
		// Only the language entry is null-checked, because it may be absent from R.xml.settings;
		// the other lookups below are dereferenced directly, so those keys must exist in the XML.
		if(mLanguage != null) mLanguage.setOnPreferenceChangeListener(this);

		mAbout.setOnPreferenceClickListener(this);
		mChangePin.setOnPreferenceClickListener(this);
		mSlideDelay.setOnPreferenceClickListener(this);
		mChangeRecovery.setOnPreferenceClickListener(this);
		mUpgrade.setOnPreferenceClickListener(this);
		mHelp.setOnPreferenceClickListener(this);
		// Folder lock uses the inner listener rather than this activity, so its changes reach
		// markAsDirty.
		mFolderLock.setOnPreferenceChangeListener(onPreferenceChangeListener);
		
		
		Login login = Login.getLoginInstance(this);
		// LITE build: a span from 0 to the text's length greys the whole title and summary. The
		// same listener then opens the upgrade prompt instead of the stealth dialog.
		if(Constants.VER == StoreManager.VERSION.LITE) {
			Spannable title = new SpannableString(mStealthMode.getTitle());
			title.setSpan(new ForegroundColorSpan(Color.GRAY), 0, title.length(), 0);
			mStealthMode.setTitle(title);
			
			Spannable summary = new SpannableString(getString(R.string.err_msg_pro_only));
			summary.setSpan(new ForegroundColorSpan(Color.GRAY), 0, summary.length(), 0);
			mStealthMode.setSummary(summary);			
			mStealthMode.setOnPreferenceChangeListener(onPreferenceChangeListener);
		} else {
			PreferenceCategory pcOthers = (PreferenceCategory)findPreference(PREFS_CATEGORY_OTHER);
			try {
				// The summary embeds the current password from Login; if that lookup throws
				// ResultErrorException, the summary from the XML stays.
				mStealthMode.setSummary(getString(R.string.prefs_summary_set_stealth, login.getPassword()));
			} catch (ResultErrorException e) {
				e.printStackTrace();
			}
			mStealthMode.setOnPreferenceChangeListener(onPreferenceChangeListener);
			if (Utils.Devices.isAmazonKindle()) {
				mStealthMode.setEnabled(false);
			}
			// The upgrade entry is removed only when the Others category exists.
			if(pcOthers != null) {
				pcOthers.removePreference(mUpgrade);
			}
		}

		// Registered here and unregistered in onDestroy; the pair must stay matched, because
		// unregistering a receiver that was never registered throws.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.package.ACTION_LOGOUT");
		registerReceiver(receiver, intentFilter);
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * RESULT_OK tells whichever activity started Settings for a result that the folder lock
	 * setting changed.
	 */
	private void markAsDirty() {
		setResult(RESULT_OK);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		String key = preference.getKey();
		if (key.equals(PREFS_CHANGE_PIN)) {
			changePin();
		} else if (key.equals(PREFS_SLIDE_DELAY)) {
			setSlideDelay(preference);
		} else if (key.equals(PREFS_ABOUT)) {
			showAbout();
		} else if (key.equals(PREFS_CHANGE_RECOVERY)) {
			changeRecovery();
		} else if (key.equals(PREFS_EULA)) {
			// the EULA entry has no action
		} else if (key.equals(PREFS_UPGRADE)) {
			showUpgrade();
 		} else if (key.equals(PREFS_HELP)) {
 			showHelp();
 		}
		return false;
	}

	
	private void showHelp() {
		Intent i = new Intent(this, PlaceHolderHelp.class);
		startActivity(i);
	}

	private void showUpgrade() {
		UpgradeHelper.showUpgradeScreen(this);
	}
	
	private void changeRecovery() {
		startActivity(new Intent(this, PlaceHolderRecovery.class));
	}

	private void changePin() {
		startActivity(new Intent(this, PlaceHolder.class));
	}

	/**
	 * Accepts an edit only if the text it leaves parses to an integer inside the bounds. With
	 * bounds 1..60, "6" then "0" gives 60 and is kept, while "6" then "5" gives 65 and is dropped,
	 * as is deleting the "1" of "10". Returning null keeps the edit; returning the replaced text
	 * discards it. Where the text left is no number, "" drops an insertion but lets a deletion,
	 * such as clearing the field, go through.
	 */
	public static class InputFilterMinMax implements InputFilter {

		private int min, max;

		public InputFilterMinMax(int min, int max) {
			this.min = min;
			this.max = max;
		}

		public InputFilterMinMax(String min, String max) {
			this.min = Integer.parseInt(min);
			this.max = Integer.parseInt(max);
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			try {
				int input = Integer.parseInt(dest.subSequence(0, dstart).toString()
						+ source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
				if (isInRange(min, max, input))
					return null;
				return dest.subSequence(dstart, dend).toString();
			} catch (NumberFormatException nfe) {
				nfe.printStackTrace();
			}
			return "";
		}

		/**
		 * The bounds may come in either order and both ends are inclusive. isInRange(60, 1, 65)
		 * takes the else branch, checks 1..60 and returns false.
		 */
		private boolean isInRange(int first, int second, int value) {
			boolean inRange = true;
			if (second > first) {
				if (!(value >= first && value <= second)) {
					inRange = false;
				}
			} else {
				if (!(value >= second && value <= first)) {
					inRange = false;
				}
			}
			return inRange;
		}
	}

	/**
	 * Shows a number box that InputFilterMinMax limits to 1..60, prefilled with the stored value
	 * or "3" if none is stored. The value is saved as a string under the preference's own key.
	 */
	private void setSlideDelay(final Preference preference) {

		FrameLayout fl = new FrameLayout(getApplicationContext());
		final EditText input = new EditText(getApplicationContext());
		input.setGravity(Gravity.CENTER);

		input.setFilters(new InputFilter[] { new InputFilterMinMax("1", "60") });
		// The signed and decimal flags only widen the keyboard; a lone "-" or "." fails to parse,
		// so the filter drops it.
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);

		SharedPreferences sharedPreferences = preference.getSharedPreferences();

		String defaultVal = sharedPreferences.getString(preference.getKey(), "3");
		input.setText(defaultVal);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		fl.addView(input, lp);

		
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(this);
		builder.customView(fl, false);
		builder.title(R.string.prefs_slide_delay);
		builder.positiveText(R.string.set);
		
		
		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				String delay = input.getText().toString();
				// The filter lets the field be cleared, so an empty value is caught here and
				// nothing is saved.
				if (delay.trim().length() == 0) {
					Toast.makeText(Settings.this, getString(R.string.err_slide_show_input_empty),
									Toast.LENGTH_SHORT).show();
				} else {
					preference.getEditor().putString(preference.getKey(), input.getText().toString()).commit();
				}
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				dialog.dismiss();
			}
		});
		builder.show();
	}


	private void viewMore() {
		Intent intent = new Intent(this, MyAdsActivity.class);
		intent.putExtra(AdsActivity.IS_BANNER, true);
		startActivity(intent);	
	}


	private void showAbout() {
	
		MaterialDialog.Builder b = MDialogHelper.getBuilder(this);
		b.iconRes(R.drawable.ic_launcher);
		b.title(R.string.prefs_about_us);
		b.content(R.string.copyright_all_rights_reserved);
		b.positiveText(R.string.ok);
		b.show();

	}

	/**
	 * Enable checks the box and disables the LoginScreen component; Disable unchecks it and
	 * enables the component again. Because the change listener returns false, these buttons are
	 * the only place the checkbox changes. DONT_KILL_APP keeps the app's process running across
	 * the component change.
	 */
	private void showStealthModeDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final ComponentName componentToDisable = new ComponentName(Settings.this, LoginScreen.class);
		View v = inflater.inflate(R.layout.stealth_help, null);
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(this);
		String title = getString(R.string.prefs_stealth_mode);

		builder.customView(v, false);
		builder.title(title);
		builder.positiveText(R.string.enable);
		builder.negativeText(R.string.disable);

		builder.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				mStealthMode.setChecked(true);
				PackageManager p = getPackageManager();
				p.setComponentEnabledSetting(componentToDisable,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				dialog.dismiss();
			}
			
			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				mStealthMode.setChecked(false);
				PackageManager p = getPackageManager();
				p.setComponentEnabledSetting(componentToDisable,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				dialog.dismiss();
			}
			
			
		});
		builder.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stores the pause time on the application object, where other screens can read it, for
		// the timeout check in onResume.
		MyApplication app = (MyApplication) getApplication();
		app.mLastPause = System.currentTimeMillis();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyApplication app = (MyApplication) getApplication();
		// More than 5000 ms since the last recorded pause sends the user to log in again. A pause
		// at 10000 and a resume at 16000 gives 6000, which closes Settings; a resume at 14000
		// gives 4000, so the screen stays.
		if (System.currentTimeMillis() - app.mLastPause > 5000) {
			LoginControl.startLoginScreen(this);
			finish();
		}
	}


	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The language value is set by hand because returning false stops the framework from
		// saving it. The app is then restarted: into LoginScreen when stealth mode is off, and
		// into PhotoLocker when it is on, since enabling stealth disables the LoginScreen
		// component.
		if(preference.getKey() != null && preference.getKey().equals(PREFS_LANGUAGE)) {
			((ListPreference)preference).setValue((String)newValue);
			if (!preference.getSharedPreferences().getBoolean(PREFS_STEALTH_MODE, false)) {
				restartActivity(LoginScreen.class);
			} else {
				restartActivity(PhotoLocker.class);
			}
			
		}
		return false;
	}
	
	private void restartActivity(Class mClass) {
		finish();
		LoginControl.startLoginScreen(this, mClass);
	}

	/**
	 * Handles stealth mode and folder lock. It returns false for both, so neither is saved by the
	 * framework here.
	 */
	private Preference.OnPreferenceChangeListener onPreferenceChangeListener = new Preference.OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String key = preference.getKey();
			if (key.equals(PREFS_STEALTH_MODE)) {
				if(Constants.VER == StoreManager.VERSION.LITE) {
					UpgradeHelper.showStealthMode(Settings.this);
				} else {
					Settings.this.showStealthModeDialog();
				}
			} else if (key.equals(PREFS_FOLDER_LOCK)) {
				// newValue is the checkbox's new Boolean; it is applied by hand because this
				// listener returns false.
				mFolderLock.setChecked((Boolean)newValue);
				Settings.this.markAsDirty();
			}
			return false;
		}
	};
}
