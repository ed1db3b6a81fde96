/*
 * Runs a calculator home-screen widget that also serves as a disguised entrance to the locker,
 * keeping each instance's state as strings in the default SharedPreferences. Each button tap
 * arrives as a broadcast carrying the widget id. onReceive loads that widget's five values,
 * applies the key press and writes them back, then onUpdate redraws every instance through
 * updateAppWidget, which re-binds the buttons via getPendingIntent. Arithmetic goes through
 * calculate, a two-operand evaluator that chains a pending operator with the next one. Tapping the
 * display while stealth mode is on checks the shown number against the stored password and opens a
 * locker activity.
 */
package com.obbemex.photoLocker;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import util.AppConfiguration;
import util.Utils;

public class CalculatorWidget extends AppWidgetProvider {

	// preference key prefixes of the widget state
	public static final String APP_WIDGET_ID = "WidgetID";
	/**
	 * Each prefix is joined to the widget id, so DISPLAY with id 7 gives the key "mDisplay7"; this
	 * keeps several widgets on one home screen as separate calculators.
	 */
	public static final String DISPLAY = "mDisplay";
	public static final String LAST_INPUT = "mLastInput";
	public static final String LAST_OP = "mLastOp";
	public static final String LAST_TEMP_RESULT = "mTempResult";
	public static final String MEMORY = "mMemory";

	// constants of actions
	public static final String ACTION_0 = "ACTION_0";
	/**
	 * getPendingIntent sets each action string on a tap intent, and onReceive matches it; because
	 * the action differs per button, one widget's PendingIntents stay distinct even though they
	 * share a request code.
	 */
	public static final String ACTION_1 = "ACTION_1";
	public static final String ACTION_2 = "ACTION_2";
	public static final String ACTION_3 = "ACTION_3";
	public static final String ACTION_4 = "ACTION_4";
	public static final String ACTION_5 = "ACTION_5";
	public static final String ACTION_6 = "ACTION_6";
	public static final String ACTION_7 = "ACTION_7";
	public static final String ACTION_8 = "ACTION_8";
	public static final String ACTION_9 = "ACTION_9";
	public static final String ACTION_PLUS = "ACTION_PLUS";
	public static final String ACTION_MINUS = "ACTION_MINUS";
	public static final String ACTION_DIVIDE = "ACTION_DIVIDE";
	public static final String ACTION_MULTIPLY = "ACTION_MULTIPLY";
	public static final String ACTION_MC = "ACTION_MC";
	public static final String ACTION_MR = "ACTION_MR";
	public static final String ACTION_CLEAR = "ACTION_CLEAR";
	public static final String ACTION_DOT = "ACTION_DOT";
	public static final String ACTION_EQUAL = "ACTION_EQUAL";
	public static final String ACTION_PERCENT = "ACTION_PERCENT";
	/**
	 * This action is bound to the display area rather than to a key, and onReceive acts on it only
	 * when the mStealthMode preference is true.
	 */
	public static final String ACTION_VERIFY = "ACTION_VERIFY";

	//////////////////////////////////////////////////////////
	// event that will occur when onReceive function is called
	///////////////////////////////////////////////////////////
	@Override
	public void onReceive(Context context, Intent intent) {

		// handle the event

		super.onReceive(context, intent);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Standard widget broadcasts handled by super.onReceive also reach this point; those with
		// extras pass through the action chain unchanged and only cause a redraw, while intents
		// lacking an action or extras stop here without a redraw.
		if (intent == null || intent.getAction() == null
				|| intent.getExtras() == null)
			return;

		String action = intent.getAction();
		// getInt returns 0 when the extra is absent, so such intents read and write the keys for
		// id 0.
		int appWidgetId = intent.getExtras().getInt(APP_WIDGET_ID);

		String mLastInputId = LAST_INPUT + appWidgetId;
		String mDisplayId = DISPLAY + appWidgetId;
		String mLastOpId = LAST_OP + appWidgetId;
		String mTempResultId = LAST_TEMP_RESULT + appWidgetId;
		String mMemoryId = MEMORY + appWidgetId;

		// These defaults define a fresh widget: input and running result "0", an empty operator
		// meaning no pending operation, and empty memory.
		String mLastInput = sp.getString(mLastInputId, "0");
		String mLastOp = sp.getString(mLastOpId, "");
		String mTempResult = sp.getString(mTempResultId, "0");
		String mDisplay = sp.getString(mDisplayId, "");
		String mMemory = sp.getString(mMemoryId, "");

		LOG("DISPLAYID ONRECEIVE: " + mDisplayId);

		if (action.equals(ACTION_0)) {
			// handleNumber replaces a lone "0" and appends otherwise, and the display is kept
			// equal to the input while digits are typed.
			mLastInput = handleNumber("0", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
			LOG(" 0 pressed");
		} else if (action.equals(ACTION_1)) {
			mLastInput = handleNumber("1", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
			LOG(" 1 pressed");
		} else if (action.equals(ACTION_2)) {
			mLastInput = handleNumber("2", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
			LOG(" 2 pressed");
		} else if (action.equals(ACTION_3)) {
			mLastInput = handleNumber("3", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
			LOG(" 2 pressed");
		} else if (action.equals(ACTION_4)) {
			mLastInput = handleNumber("4", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
			LOG(" 2 pressed");
		} else if (action.equals(ACTION_5)) {
			mLastInput = handleNumber("5", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
		} else if (action.equals(ACTION_6)) {
			mLastInput = handleNumber("6", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
		} else if (action.equals(ACTION_7)) {
			mLastInput = handleNumber("7", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
		} else if (action.equals(ACTION_8)) {
			mLastInput = handleNumber("8", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
		} else if (action.equals(ACTION_9)) {
			mLastInput = handleNumber("9", mLastInput);
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
		} else if (action.equals(ACTION_PLUS)) {
			// When there is both an input and a pending operator, the new operator first acts like
			// "=", so sums chain: 12 + 3 then x computes 12+3, shows 15 and keeps 15 as the
			// running result. Otherwise the shown number becomes the running result. Either way
			// the input is emptied, so the next digit starts a new number.
			if (!mLastInput.equals("") && !mLastOp.equals("")) {
				String tmp = handleEqual(mLastOp, mLastInput, mTempResult);
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mLastOpId, "").commit();
				sp.edit().putString(mDisplayId, tmp).commit();
				sp.edit().putString(mTempResultId, tmp).commit();
			} else {
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mTempResultId, mDisplay).commit();
			}
			// The operator is written after the branch because the chaining case clears it first.
			sp.edit().putString(mLastOpId, "+").commit();
		} else if (action.equals(ACTION_MINUS)) {
			// Same chaining as the plus key, then subtraction becomes pending.
			if (!mLastInput.equals("") && !mLastOp.equals("")) {
				String tmp = handleEqual(mLastOp, mLastInput, mTempResult);
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mLastOpId, "").commit();
				sp.edit().putString(mDisplayId, tmp).commit();
				sp.edit().putString(mTempResultId, tmp).commit();
			} else {
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mTempResultId, mDisplay).commit();
			}

			sp.edit().putString(mLastOpId, "-").commit();
		} else if (action.equals(ACTION_MULTIPLY)) {
			// Same chaining as the plus key, then multiplication becomes pending.
			if (!mLastInput.equals("") && !mLastOp.equals("")) {
				String tmp = handleEqual(mLastOp, mLastInput, mTempResult);
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mLastOpId, "").commit();
				sp.edit().putString(mDisplayId, tmp).commit();
				sp.edit().putString(mTempResultId, tmp).commit();
			} else {
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mTempResultId, mDisplay).commit();
			}

			sp.edit().putString(mLastOpId, "x").commit();
		} else if (action.equals(ACTION_DIVIDE)) {
			// Same chaining as the plus key; calculate later divides the running result by the
			// input, so 8 / 2 = gives 4.
			if (!mLastInput.equals("") && !mLastOp.equals("")) {
				String tmp = handleEqual(mLastOp, mLastInput, mTempResult);
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mLastOpId, "").commit();
				sp.edit().putString(mDisplayId, tmp).commit();
				sp.edit().putString(mTempResultId, tmp).commit();
			} else {
				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mTempResultId, mDisplay).commit();
			}

			sp.edit().putString(mLastOpId, "/").commit();
		} else if (action.equals(ACTION_MC)) {
			// This key stores the shown value into memory. MR copies memory back as both input and
			// display, so an empty memory leaves both empty.
			mMemory = mDisplay;
			sp.edit().putString(mMemoryId, mMemory).commit();
		} else if (action.equals(ACTION_MR)) {
			sp.edit().putString(mLastInputId, mMemory).commit();
			sp.edit().putString(mDisplayId, mMemory).commit();
		}

		else if (action.equals(ACTION_CLEAR)) {
			// Restores the same values a fresh widget starts with.
			sp.edit().putString(mLastInputId, "0").commit();
			sp.edit().putString(mTempResultId, "0").commit();
			sp.edit().putString(mLastOpId, "").commit();
			sp.edit().putString(mDisplayId, "0").commit();
		}

		else if (action.equals(ACTION_PERCENT)) {

			// The typed input is taken as a percentage of the running result: running result 200
			// and input 15 give 200*15*0.01 = 30. That value becomes both the running result and
			// the display, with no operator left pending.
			mTempResult = handlePercent(mLastInput, mTempResult);
			sp.edit().putString(mLastOpId, "").commit();
			sp.edit().putString(mLastInputId, "").commit();
			sp.edit().putString(mTempResultId, mTempResult).commit();
			sp.edit().putString(mDisplayId, mTempResult).commit();
		} else if (action.equals(ACTION_DOT)) {
			// The point is added only once per number. An empty input, as just after an operator,
			// becomes "0.", and handleNumber then appends to "0." because it replaces only the
			// exact string "0".
			if (!mLastInput.contains("."))
				mLastInput = (mLastInput.equals("") ? "0" : mLastInput) + ".";
			sp.edit().putString(mLastInputId, mLastInput).commit();
			sp.edit().putString(mDisplayId, mLastInput).commit();
		} else if (action.equals(ACTION_EQUAL)) {
			// Pressing equal with no pending operator changes nothing.
			if (!mLastOp.equals("")) {

				// With no new input, the running result is reused as the second operand, so 4 x =
				// gives 4*4 = 16.
				if (mLastInput.equals(""))
					mLastInput = mTempResult;
				sp.edit().putString(mLastInputId, mLastInput).commit();

				String temp = handleEqual(mLastOp, mLastInput, mTempResult);

				sp.edit().putString(mLastInputId, "").commit();
				sp.edit().putString(mLastOpId, "").commit();
				sp.edit().putString(mTempResultId, temp).commit();
				sp.edit().putString(mDisplayId, temp).commit();
			}
		} else if (action.equals(ACTION_VERIFY)
				&& sp.getBoolean("mStealthMode", false)) {

			PhotoLocker.setupEncryption(context); 
			
			Login login = Login.getLoginInstance(context);
			// A second Login is pointed at the separate configuration at VIDEO_CONFIG_PATH, so the
			// password stored there can be read and compared with this app's.
			Login videoLogin = new Login(context); 
			videoLogin.resetConfigPath(AppConfiguration.VIDEO_CONFIG_PATH);
			boolean isInstalledLockerHasSamePassword = false;
			
			// The shared-password flag is set only when the package named here is installed, its
			// configuration is valid, and its password matches this app's; a failed read is just
			// printed and leaves the password empty.
			if (Utils.AppsManager.isAppInstalled(context, "com.obbemex.videolocker10")
					&& videoLogin.appConfig.isConfigValid()) {
				String password = "";
				try {
					password = videoLogin.getPassword();
				} catch (ResultErrorException e1) {
					e1.printStackTrace();
				}
				if(login.isMatchEx(password))
					isInstalledLockerHasSamePassword = true; 
			}

			// the displayed number is checked as the password
			if (Login.getLoginInstance(context).isMatchEx(mDisplay)) {

				// clear calculator
				sp.edit().putString(mLastInputId, "0").commit();
				sp.edit().putString(mTempResultId, "0").commit();
				sp.edit().putString(mLastOpId, "").commit();
				sp.edit().putString(mDisplayId, "0").commit();

				// launch the locker
				if (isInstalledLockerHasSamePassword && isLockerStealthModeOn(context)) {
					// LockersLauncher is chosen only when both configurations share the password
					// and LockerStealthChecker reports stealth mode. It receives the typed
					// password as LOCKER_PASS, which the local mDisplay still holds because only
					// the stored preferences were reset above.
					Intent it = new Intent(context, LockersLauncher.class);
					it.putExtra("LOCKER_PASS", mDisplay);
					// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
					// broadcast receiver's context rather than from an Activity; CLEAR_TASK
					// replaces any existing task.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(it);
				} else {
					((MyApplication) context.getApplicationContext()).mLastPause = System
							.currentTimeMillis();
					Intent it = new Intent(context, PhotoLocker.class);
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(it);
				}
			}

		}

		// Update all widgets of this provider
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		// Every instance of this provider is redrawn, not only appWidgetId. This also runs when no
		// action matched, which re-binds all click intents.
		ComponentName thisAppWidget = new ComponentName(
				context.getPackageName(), CalculatorWidget.class.getName());
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

		onUpdate(context, appWidgetManager, appWidgetIds);

	}

	/**
	 * Consulted only after the typed password matches and both configurations share it.
	 */
	public boolean isLockerStealthModeOn(Context context){
		return LockerStealthChecker.isLockerStealthModeOn(context);
	}
	
	////////////////////////////////////////////////
	// event that will occur when onUpdate is called
	//////////////////////////////////////////////// 
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i]; 
			// Each id is rendered on its own, from its own stored display.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
	}

	////////////////////////////////////////////////
	// event that will occur when onDeleted is called
	//////////////////////////////////////////////// 
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {

			// Removes all five per-id keys, so a deleted widget leaves no state behind and a later
			// widget with the same id starts from the defaults.
			sp.edit().remove(LAST_INPUT + appWidgetIds[i]).commit();
			sp.edit().remove(MEMORY + appWidgetIds[i]).commit();
			sp.edit().remove(LAST_OP + appWidgetIds[i]).commit();
			sp.edit().remove(LAST_TEMP_RESULT + appWidgetIds[i]).commit();
			sp.edit().remove(DISPLAY + appWidgetIds[i]).commit();

		}
	}

	////////////////////////////////////////////////////
	// update the display of the app widget accordingly
	////////////////////////////////////////////////////

	private void updateAppWidget(Context context,
			AppWidgetManager appWidgetManager, int appWidgetId) {

		// RemoteViews only describes the layout, and nothing appears until
		// appWidgetManager.updateAppWidget receives it, so every text and listener must be set
		// before that call.
		RemoteViews views = new RemoteViews(
				context.getPackageName(),
				R.layout.calculator_widget);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		// A widget with no stored display shows "0".
		String disp = sp.getString(DISPLAY + appWidgetId, "0");

		LOG("DISPLAYID : " + DISPLAY + appWidgetId);
		LOG("AppWidgetId: " + appWidgetId);

		LOG("update App Widget");

		views.setTextViewText(R.id.calDisplay, disp);

		views.setOnClickPendingIntent(R.id.btn_0,
				getPendingIntent(context, ACTION_0, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_1,
				getPendingIntent(context, ACTION_1, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_2,
				getPendingIntent(context, ACTION_2, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_3,
				getPendingIntent(context, ACTION_3, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_4,
				getPendingIntent(context, ACTION_4, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_5,
				getPendingIntent(context, ACTION_5, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_6,
				getPendingIntent(context, ACTION_6, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_7,
				getPendingIntent(context, ACTION_7, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_8,
				getPendingIntent(context, ACTION_8, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_9,
				getPendingIntent(context, ACTION_9, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_plus,
				getPendingIntent(context, ACTION_PLUS, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_minus,
				getPendingIntent(context, ACTION_MINUS, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_divide,
				getPendingIntent(context, ACTION_DIVIDE, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_multiply,
				getPendingIntent(context, ACTION_MULTIPLY, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_percent,
				getPendingIntent(context, ACTION_PERCENT, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_mplus,
				getPendingIntent(context, ACTION_MC, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_mr,
				getPendingIntent(context, ACTION_MR, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_clearall,
				getPendingIntent(context, ACTION_CLEAR, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_dot,
				getPendingIntent(context, ACTION_DOT, appWidgetId));

		views.setOnClickPendingIntent(R.id.btn_equal,
				getPendingIntent(context, ACTION_EQUAL, appWidgetId));

		// Tapping the display text sends ACTION_VERIFY, the only trigger for the password check.
		views.setOnClickPendingIntent(R.id.calDisplay,
				getPendingIntent(context, ACTION_VERIFY, appWidgetId));

		// Tell the AppWidgetManager to perform an update on the current app
		// widget
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	private PendingIntent getPendingIntent(Context context, String action,
			int appWidgetId) {

		// An explicit intent addressed to this provider, so the tap broadcast arrives in
		// onReceive.
		Intent intent = new Intent(context, CalculatorWidget.class);
		intent.setAction(action);
		intent.putExtra(APP_WIDGET_ID, appWidgetId);

		// The request code is the widget id. Together with the per-button action, this gives one
		// PendingIntent per button per widget, and the extra tells onReceive which widget's keys
		// to use.
		return PendingIntent.getBroadcast(context, appWidgetId,
				intent, 0);
	}

	/**
	 * Digits are kept as text, so the number has no length limit until calculate parses it with
	 * Double.valueOf.
	 */
	public String handleNumber(String val, String last) {
		String result = last;

		if (last.equals("0"))
			result = val;
		else
			result = last + val;

		return result;
	}

	public String handlePercent(String last, String base) {
		return calculate("%", last, base);
	}

	public String handleEqual(String lastOP, String last, String base) {

		return calculate(lastOP, last, base);
	}

	/**
	 * Operands arrive as strings from preferences, and an empty string counts as 0. Subtraction,
	 * division and percent take base, the running result, as the left operand: base 10 and last 4
	 * give 6 for "-" and 2.5 for "/".
	 */
	public String calculate(String lastOP, String last, String base) {

		double dbase = 0;
		double dlast = 0;
		double dtemp = 0;

		if (!base.equals(""))
			dbase = Double.valueOf(base);
		if (!last.equals(""))
			dlast = Double.valueOf(last);

		// Starting from base makes any operator not matched below return the running result
		// unchanged.
		dtemp = dbase;

		// The point is always "." whatever the device locale, since results are parsed back.
		DecimalFormat numFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
		// The pattern prints up to 14 fraction digits, drops trailing zeros and uses no grouping,
		// so 0.1+0.2 shows as 0.3 and 6/3 as 2.
		numFormat.applyPattern("0.##############");

		if (lastOP.equals("+"))
			dtemp = dlast + dbase;
		else if (lastOP.equals("-"))
			dtemp = dbase - dlast;

		// This chain is separate from the one above; "+" and "-" match none of its cases, so their
		// result stands.
		if (lastOP.equals("x"))
			dtemp = dbase * dlast;
		else if (lastOP.equals("/"))
			dtemp = dbase / dlast;
		else if (lastOP.equals("%"))
			dtemp = dbase * dlast * 0.01;
		else if (lastOP.equals(""))
			dtemp = dbase;

		// Infinity and NaN (e.g. after dividing by 0) keep Java's names, which parse back.
		if (Double.isInfinite(dtemp) || Double.isNaN(dtemp))
			return String.valueOf(dtemp);
		return numFormat.format(dtemp);
	}

	private void LOG(String str) {
		Log.d(".config", str);
	}

}
