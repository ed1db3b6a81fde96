/*
 * Exercises first-run setup, the PIN rules, the recovery email step, PIN login, recovery after a
 * reinstall, the startup alert dialogs and the logout after time away, using AppTestBase helpers
 * such as setUpVault, enterPin, dialog, press and lastToast. Each test drives real activities
 * through Robolectric and then checks several things: the files under ROOT, the default shared
 * preferences, the DbAdapter folder rows and the next started activity. Before opening
 * LoginScreen, several tests clear the static Login instance and Common.SECRET_KEY, so the screen
 * cannot reuse what setUpVault left behind.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import database.DbAdapter;
import folders.CFolder;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class SetupAndLoginTest extends AppTestBase {

    @Test
    public void firstRunWritesConfigKeyAndDefaultAlbums() {
        // setUpVault returns the intent that the setup flow starts next, and a completed setup
        // hands off to PhotoLocker.
        Intent next = setUpVault(PIN, EMAIL);
        assertEquals(PhotoLocker.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(ROOT, ".config").isFile());
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(app).getString("SECRET_KEY", null));
        String[] albums = app.getResources().getStringArray(R.array.default_folders);
        // There is one folder row for each entry in default_folders, and each album also gets a
        // .thumbs directory on disk.
        assertEquals(albums.length, database.DbAdapter.getSingleInstance().getFolderArrays().size());
        for (String a : albums) assertTrue(new File(ROOT, a + "/.thumbs").isDirectory());
    }

    @Test
    public void pinRules() throws Exception {
        Activity step = Robolectric.buildActivity(StepNewPassword.class).setup().get();
        View pad = step.findViewById(android.R.id.content);
        TextView instruct = (TextView) pad.findViewById(R.id.tvInstruct);
        // Three digits are rejected with the length error toast, but the pad display keeps them,
        // as the next step relies on.
        enterPin(pad, "123");
        assertEquals(app.getString(R.string.err_password_length), lastToast());
        enterPin(pad, "4"); // display keeps "123": first entry is 1234
        assertEquals(app.getString(R.string.msg_re_enter_pin), instruct.getText().toString());
        // A second entry that differs from the first (4321 against 1234) shows the wrong-password
        // toast, resets the prompt to the first one and starts nothing.
        enterPin(pad, "4321");
        assertEquals(app.getString(R.string.err_wrong_password), lastToast());
        assertEquals(app.getString(R.string.msg_enter_pin), instruct.getText().toString());
        assertNull(shadowOf(step).getNextStartedActivity());
        enterPin(pad, "123456789"); // the 9th digit is refused
        // Entering 12345678 again matches the eight-digit first entry. The chosen PIN then travels
        // on as the SECRET_KEY extra, and the step finishes.
        enterPin(pad, "12345678");
        assertEquals("12345678", shadowOf(step).getNextStartedActivity().getStringExtra("SECRET_KEY"));
        assertTrue(step.isFinishing());

        setUpVault("0012", EMAIL);
        Login login = Login.getLoginInstance(app);
        // With a stored PIN of 0012, isMatchEx accepts the entry with one or both leading zeros
        // dropped. It rejects an extra trailing digit or a different last digit.
        assertTrue(login.isMatchEx("12") && login.isMatchEx("012") && login.isMatchEx("0012"));
        assertFalse(login.isMatchEx("120") || login.isMatchEx("0013"));
    }

    @Test
    public void emailRulesAndCarrierWarning() throws Exception {
        Intent in = new Intent(app, StepEmail.class).putExtra("SECRET_KEY", PIN);
        Activity a = Robolectric.buildActivity(StepEmail.class, in).setup().get();
        EditText email = (EditText) a.findViewById(R.id.email);
        email.setText("not-an-email");
        click(a.findViewById(R.id.btnNext));
        assertEquals(app.getString(R.string.err_input_not_email), lastToast());
        // An address on this domain passes the email check but first opens a warning dialog, and
        // .config is not written while the dialog waits.
        email.setText("me@docomo.ne.jp");
        click(a.findViewById(R.id.btnNext));
        MaterialDialog warn = dialog();
        assertEquals(app.getString(R.string.email_warning_title), warn.getTitleView().getText().toString());
        assertFalse(new File(ROOT, ".config").exists());
        // The recovery email is stored and PhotoLocker started only after the positive button.
        press(warn, DialogAction.POSITIVE);
        assertEquals("me@docomo.ne.jp", Login.reinit(app).getRecoveryEmail());
        assertEquals(PhotoLocker.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // For a subdomain of the same domain, the latest dialog is still the earlier warning. No
        // new warning opens, so the address is saved and the flow moves on at once.
        Activity b = Robolectric.buildActivity(StepEmail.class, in).setup().get();
        ((EditText) b.findViewById(R.id.email)).setText("me@mail.docomo.ne.jp");
        click(b.findViewById(R.id.btnNext));
        assertSame(warn, ShadowDialog.getLatestDialog());
        assertEquals("me@mail.docomo.ne.jp", Login.reinit(app).getRecoveryEmail());
        assertNotNull(shadowOf(b).getNextStartedActivity());
    }

    @Test
    public void loginWithPinPad() throws Exception {
        setUpVault(PIN, EMAIL);
        // Clearing the static Login instance and the key stops LoginScreen from reusing the
        // unlocked state left by setUpVault.
        setStatic(Login.class, "login", null);
        Common.SECRET_KEY = null;
        Activity screen = Robolectric.buildActivity(LoginScreen.class).setup().get();
        View pad = screen.findViewById(R.id.login_panel);
        // A wrong PIN is reported in the pad's instruction text rather than as a toast, and no
        // activity starts.
        enterPin(pad, "9999");
        assertEquals(app.getString(R.string.err_wrong_password),
                ((TextView) pad.findViewById(R.id.tvInstruct)).getText().toString());
        assertNull(shadowOf(screen).getNextStartedActivity());
        enterPin(pad, PIN);
        assertEquals(PhotoLocker.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    /** Reinstall: the config and albums stay on disk, preferences and the table are gone. */
    private ActivityController<LoginScreen> reinstall() throws Exception {
        setUpVault(PIN, EMAIL);
        DbAdapter db = DbAdapter.getSingleInstance();
        // Deleting every folder row and clearing preferences leaves only the files on disk, and
        // LoginScreen answers with the recovery setup dialog.
        for (CFolder f : db.getFolderArrays()) db.deleteFolder(f.get_id());
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        setStatic(Login.class, "login", null);
        Common.SECRET_KEY = null;
        ActivityController<LoginScreen> screen = Robolectric.buildActivity(LoginScreen.class).setup();
        MaterialDialog d = dialog();
        assertEquals(app.getString(R.string.recovery_setup), d.getTitleView().getText().toString());
        return screen;
    }

    @Test
    public void reinstallRecoversWithSavedPin() throws Exception {
        // This album directory exists only on disk, so recovery must add a row for it next to the
        // default albums.
        new File(ROOT, "Trip/.thumbs").mkdirs();
        ActivityController<LoginScreen> login = reinstall();
        press(dialog(), DialogAction.POSITIVE);
        // The PIN verify dialog is looked up by its fragment tag after recreate, so it has to be a
        // DialogFragment that survives recreation.
        FragmentActivity screen = login.recreate().get();
        DialogFragment verify = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("TAG_PASSWORD_VERIFY");
        View pad = ((MaterialDialog) verify.getDialog()).getCustomView();
        View changeEmail = pad.findViewById(R.id.button_change_email);
        // The change-email button stays hidden after one wrong PIN and appears after the second.
        enterPin(pad, "9999");
        assertEquals(app.getString(R.string.err_wrong_password), lastToast());
        assertNotEquals(View.VISIBLE, changeEmail.getVisibility());
        enterPin(pad, "9998");
        assertEquals(View.VISIBLE, changeEmail.getVisibility());
        click(changeEmail);
        MaterialDialog change = dialog();
        assertEquals(app.getString(R.string.change_encryption_key), change.getTitleView().getText().toString());
        change.dismiss();
        // The correct PIN completes recovery. PhotoLocker starts, PREFS_INITIAL_SETUP is set and
        // the folder rows become the default albums plus Trip.
        enterPin(pad, PIN);
        assertEquals(PhotoLocker.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("PREFS_INITIAL_SETUP", false));
        Set<String> names = new HashSet<>(Arrays.asList(app.getResources().getStringArray(R.array.default_folders)));
        names.add("Trip");
        Set<String> rows = new HashSet<>();
        for (CFolder f : DbAdapter.getSingleInstance().getFolderArrays()) rows.add(f.getName());
        assertEquals(names, rows);
    }

    @Test
    public void reinstallNewInstallationWipesAndStartsSetup() throws Exception {
        // Running AsyncTasks inline on the calling thread makes the wipe finish before the
        // assertions below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        FragmentActivity screen = reinstall().get();
        // Negative on the recovery dialog chooses a new installation. Positive on the confirmation
        // that follows empties ROOT and starts StepNewPassword.
        press(dialog(), DialogAction.NEGATIVE);
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(0, ROOT.list().length);
        assertEquals(StepNewPassword.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a LoginScreen and returns the dialog it opened during setup; the controller itself is
     * dropped.
     */
    private MaterialDialog launchForAlert() {
        Robolectric.buildActivity(LoginScreen.class).setup();
        return dialog();
    }

    @Test
    public void startupAlerts() throws Exception {
        // Unmounted external storage brings up the alert that says the SD card is required.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        MaterialDialog d = launchForAlert();
        assertEquals(app.getString(R.string.err_required_sd), d.getContentView().getText().toString());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With PREFS_INITIAL_SETUP set and no vault created in this test, startup shows the
        // launch-error alert.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PREFS_INITIAL_SETUP", true).commit();
        d = launchForAlert();
        assertEquals(app.getString(R.string.err_launch_error), d.getTitleView().getText().toString());

        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        // With preferences cleared, a lone .pl file under an album directory is detected at
        // startup. Confirming both dialogs deletes it.
        File hidden = new File(ROOT, "Album/x.pl");
        hidden.getParentFile().mkdirs();
        hidden.createNewFile();
        d = launchForAlert();
        assertEquals(app.getString(R.string.detection_error_title), d.getTitleView().getText().toString());
        press(d, DialogAction.POSITIVE);
        d = dialog();
        assertEquals(app.getString(R.string.deletion_continue_ask), d.getContentView().getText().toString());
        press(d, DialogAction.POSITIVE);
        assertFalse(hidden.exists());
    }

    @Test
    public void leavingForMoreThanFiveSecondsLogsOut() {
        setUpVault(PIN, EMAIL);
        ActivityController<PhotoLocker> main = Robolectric.buildActivity(PhotoLocker.class).setup();
        Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
        MyApplication a = (MyApplication) app;
        main.pause();
        main.resume();
        idle();
        assertFalse(main.get().isFinishing() || settings.isFinishing());
        main.pause();
        // Moving the recorded pause time back by 5001 ms makes the gap exceed five seconds. On
        // resume both open activities finish and LoginScreen starts, whereas the earlier pause and
        // resume with no gap kept them open.
        a.mLastPause -= 5001;
        main.resume();
        idle();
        assertTrue(main.get().isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(LoginScreen.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
