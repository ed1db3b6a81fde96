/*
 * Robolectric tests for the Settings screen and the activities that its rows start. open() builds
 * the vault, drains earlier started intents and launches Settings. tapRow() clicks a preference
 * row by key, and follow() launches the next intent that the app started, after checking that it
 * targets the expected class. The tests then drive the dialogs those screens show and check the
 * saved preferences, the Login data, the toasts and the launcher component state.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.SpannedString;
import android.support.v4.app.FragmentManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.obbemex.houseads2.library.store.StoreManager;

import fragments.EmailDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SettingsTest extends AppTestBase {

    @After
    public void liteAgain() {
        // Constants.VER is static, so a test that switches to PRO would otherwise leave later
        // tests running as PRO.
        Constants.VER = StoreManager.VERSION.LITE;
    }

    private Settings open() {
        setUpVault(PIN, EMAIL);
        while (next() != null) ;
        ((MyApplication) app).mLastPause = System.currentTimeMillis();
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Taps the settings row of that key. */
    private static void tapRow(Settings s, String key) {
        ListView list = s.getListView();
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // The adapter may hold items that are not Preference objects, so the type is checked
            // before comparing keys.
            if (a.getItem(i) instanceof Preference && key.equals(((Preference) a.getItem(i)).getKey())) {
                list.performItemClick(a.getView(i, null, list), i, a.getItemId(i));
                idle();
                return;
            }
        }
        // Reached only when no row carries the key.
        fail("no row " + key);
    }

    private <T extends Activity> T follow(Class<T> type) {
        Intent i = next();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    @Test
    public void changePinSavesNewPinAndStartsMail() {
        List<Runnable> tasks = new ArrayList<>();
        // Queued tasks are collected but never run, so the PIN mail is started without being sent.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        tapRow(open(), Settings.PREFS_CHANGE_PIN);
        Activity ph = follow(PlaceHolder.class);
        android.view.View pad = dialog().getCustomView();
        enterPin(pad, "5678");
        // The new PIN is entered twice, and the second entry confirms it.
        enterPin(pad, "5678");
        assertTrue(ph.isFinishing());
        Login saved = new Login(app);
        // The new PIN matches and the old one no longer does.
        assertTrue(saved.isMatchEx("5678"));
        assertFalse(saved.isMatchEx(PIN));
        // Exactly one background task, the mail, was queued.
        assertEquals(1, tasks.size());
        assertEquals(app.getString(R.string.msg_send_pin_in_process), lastToast());
    }

    @Test
    public void carrierRecoveryEmailAsksBeforeSaving() throws Exception {
        tapRow(open(), Settings.PREFS_CHANGE_RECOVERY);
        Activity rec = follow(PlaceHolderRecovery.class);
        MaterialDialog ask = dialog();
        EditText email = (EditText) ask.getCustomView().findViewById(R.id.email);
        assertEquals(EMAIL, email.getText().toString());
        email.setText("me");
        press(ask, DialogAction.POSITIVE);
        // An address without a domain is rejected with a toast, and the dialog stays open for
        // another try.
        assertEquals(app.getString(R.string.err_input_not_email), lastToast());
        assertTrue(ask.isShowing());
        email.setText("me@docomo.ne.jp");
        press(ask, DialogAction.POSITIVE);
        MaterialDialog warn = dialog();
        assertEquals(app.getString(R.string.email_warning_title), warn.getTitleView().getText().toString());
        // The carrier-domain address opens a warning first; until that warning is confirmed the
        // old address stays saved.
        assertEquals(EMAIL, new Login(app).getRecoveryEmail());
        press(warn, DialogAction.POSITIVE);
        assertEquals("me@docomo.ne.jp", new Login(app).getRecoveryEmail());
        assertEquals(app.getString(R.string.msg_recovery_change_successfully), lastToast());
        assertTrue(rec.isFinishing());
    }

    @Test
    public void recoveryEmailFormEmbeddedKeepsItsModeAndAsSetDialogSavesOnConfirm() throws Exception {
        tapRow(open(), Settings.PREFS_CHANGE_RECOVERY);
        ActivityController<PlaceHolderRecovery> rec = Robolectric.buildActivity(PlaceHolderRecovery.class, next()).setup();
        rec.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new EmailDialog(EmailDialog.MODE.CHANGE_EMAIL), "embedded").commitNow();
        // Recreating the activity restores the fragment by tag; a back button reading "confirm"
        // shows that its CHANGE_EMAIL mode survived.
        FragmentManager fm = rec.recreate().get().getSupportFragmentManager();
        Button back = (Button) fm.findFragmentByTag("embedded").getView().findViewById(R.id.btnBack);
        assertEquals(app.getString(R.string.confirm), back.getText().toString());

        // The no-argument EmailDialog, shown as a dialog, saves the typed address on the positive
        // button.
        new EmailDialog().show(fm, "set");
        idle();
        MaterialDialog set = dialog();
        ((EditText) set.getCustomView().findViewById(R.id.email)).setText("new@mail.example");
        press(set, DialogAction.POSITIVE);
        assertEquals("new@mail.example", new Login(app).getRecoveryEmail());
    }

    @Test
    public void slideDelayIsOneToSixtySecondsAndNotBlank() {
        Settings s = open();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        tapRow(s, Settings.PREFS_SLIDE_DELAY);
        EditText input = (EditText) ((FrameLayout) dialog().getCustomView()).getChildAt(0);
        // Default delay is 3 s.
        assertEquals("3", input.getText().toString());
        input.setText("75");
        // 75 is above 60, so the filter rejects it and the field stays empty.
        assertEquals("", input.getText().toString());
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.err_slide_show_input_empty), lastToast());
        // Confirming an empty field shows an error and stores nothing.
        assertFalse(sp.contains(Settings.PREFS_SLIDE_DELAY));
        tapRow(s, Settings.PREFS_SLIDE_DELAY);
        input = (EditText) ((FrameLayout) dialog().getCustomView()).getChildAt(0);
        input.setText("45");
        press(dialog(), DialogAction.POSITIVE);
        assertEquals("45", sp.getString(Settings.PREFS_SLIDE_DELAY, null));
        tapRow(s, Settings.PREFS_SLIDE_DELAY);
        input = (EditText) ((FrameLayout) dialog().getCustomView()).getChildAt(0);
        input.setText("5");
        input.getText().insert(0, "6");
        // Inserting 6 in front of 5 would give 65, which is out of range, so the text stays "5".
        assertEquals("5", input.getText().toString());
        input.setText("10");
        input.getText().delete(0, 1);
        // Deleting the 1 of "10" would leave 0, below the minimum, so the delete is refused;
        // deleting all of it is allowed.
        assertEquals("10", input.getText().toString());
        input.getText().delete(0, 2);
        assertEquals("", input.getText().toString());

        Settings.InputFilterMinMax f = new Settings.InputFilterMinMax("1", "60");
        // filter() splices the source into dest at the given offsets and returns null to accept or
        // "" to reject: "6" with "0" appended is 60, accepted; with "5" appended it is 65,
        // rejected.
        assertNull(f.filter("0", 0, 1, new SpannedString("6"), 1, 1));
        assertEquals("", f.filter("5", 0, 1, new SpannedString("6"), 1, 1));
        assertEquals("", f.filter("0", 0, 1, new SpannedString(""), 0, 0));
        assertNull(f.filter("1", 0, 1, new SpannedString(""), 0, 0));
        // A lone 0 is below 1; a minus sign or a decimal point does not parse as a whole number in
        // range, so both are rejected.
        assertEquals("", f.filter("-", 0, 1, new SpannedString(""), 0, 0));
        assertEquals("", f.filter(".", 0, 1, new SpannedString("4"), 1, 1));
        // Bounds given in reverse order still act as the range 1 to 60.
        Settings.InputFilterMinMax reversed = new Settings.InputFilterMinMax(60, 1);
        assertNull(reversed.filter("60", 0, 2, new SpannedString(""), 0, 0));
        assertEquals("", reversed.filter("61", 0, 2, new SpannedString(""), 0, 0));
    }

    @Test
    public void folderLockAndDefaultUnhideLocation() {
        Settings s = open();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        tapRow(s, Settings.PREFS_FOLDER_LOCK);
        assertTrue(sp.getBoolean(Settings.PREFS_FOLDER_LOCK, false));
        assertTrue(((CheckBoxPreference) s.findPreference(Settings.PREFS_FOLDER_LOCK)).isChecked());
        // Changing the folder lock sets RESULT_OK on the settings activity.
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());

        new File(STORAGE, "Restored").mkdirs();
        tapRow(s, Settings.PREFS_DEFAULT_LOCATION);
        Activity pick = follow(FolderSelectionActivity.class);
        MaterialDialog d = dialog();
        assertEquals(STORAGE.getPath(), d.getTitleView().getText().toString());
        ListView rows = d.getListView();
        // Row 1 of the folder list is the directory created above.
        assertEquals("Restored", rows.getAdapter().getItem(1).toString());
        rows.performItemClick(null, 1, 1);
        idle();
        press(d, DialogAction.POSITIVE);
        assertEquals(new File(STORAGE, "Restored").getPath(), sp.getString(Settings.PREFS_DEFAULT_LOCATION, null));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertTrue(pick.isFinishing());
    }

    @Test
    public void aboutHelpAndUpgrade() {
        Settings s = open();
        tapRow(s, "mAbout");
        assertEquals(app.getString(R.string.copyright_all_rights_reserved), dialog().getContentView().getText().toString());

        tapRow(s, Settings.PREFS_HELP);
        Activity help = follow(PlaceHolderHelp.class);
        MaterialDialog topics = dialog();
        assertEquals(app.getString(R.string.help), topics.getTitleView().getText().toString());
        press(topics, DialogAction.POSITIVE);
        assertTrue(help.isFinishing());

        tapRow(s, Settings.PREFS_UPGRADE);
        press(dialog(), DialogAction.POSITIVE);
        // Accepting the upgrade dialog starts an intent for the store URI.
        assertEquals(Constants.MARKET_URI, next().getDataString());
    }

    @Test
    public void stealthModeIsProOnly() {
        Settings s = open();
        CheckBoxPreference stealth = (CheckBoxPreference) s.findPreference(Settings.PREFS_STEALTH_MODE);
        tapRow(s, Settings.PREFS_STEALTH_MODE);
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        // In the LITE build, tapping stealth mode opens an upgrade prompt and leaves the box
        // unchecked.
        assertEquals(app.getString(R.string.stealth_mode_pro_only), shadowOf(upgrade).getTitle().toString());
        assertFalse(stealth.isChecked());
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Constants.MARKET_URI, next().getDataString());

        Constants.VER = StoreManager.VERSION.PRO;
        s = Robolectric.buildActivity(Settings.class).setup().get();
        // A PRO build shows no upgrade row, and the stealth summary mentions the PIN.
        assertNull(s.findPreference(Settings.PREFS_UPGRADE));
        stealth = (CheckBoxPreference) s.findPreference(Settings.PREFS_STEALTH_MODE);
        assertEquals(app.getString(R.string.prefs_summary_set_stealth, PIN), stealth.getSummary().toString());
        tapRow(s, Settings.PREFS_STEALTH_MODE);
        press(dialog(), DialogAction.POSITIVE);
        assertTrue(stealth.isChecked());
        ComponentName launcher = new ComponentName(app, LoginScreen.class);
        // Turning stealth mode on disables the LoginScreen launcher component; turning it off with
        // the negative button enables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
        tapRow(s, Settings.PREFS_STEALTH_MODE);
        press(dialog(), DialogAction.NEGATIVE);
        assertFalse(stealth.isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(launcher));
    }
}
