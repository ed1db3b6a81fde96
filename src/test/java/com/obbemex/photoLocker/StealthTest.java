/*
 * Covers the stealth ways of opening the vault: the calculator home-screen widget, dialing a star
 * followed by the PIN, and a launch broadcast that carries the PIN. It also covers the chooser
 * shown when a companion locker shares the same PIN. vault() sets up a vault, drains the queued
 * activity starts and sets the mStealthMode preference. widgets() creates widget instances through
 * the shadow AppWidgetManager and returns their views for tap() and display(). Started activities
 * are read from the application shadow, so each next() call consumes one start.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class StealthTest extends AppTestBase {

    /** The companion video locker's stealth flag, as its shared provider reports it. */
    public static class SharedProvider extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query answers with one row whose is_stealth column is 1, whatever the uri or
            // selection.
            MatrixCursor c = new MatrixCursor(new String[] {"is_stealth"});
            c.addRow(new Object[] {1});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private void vault(boolean stealth) {
        setUpVault(PIN, EMAIL);
        while (next() != null) ;
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mStealthMode", stealth).commit();
    }

    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    private View[] widgets(int n) {
        ShadowAppWidgetManager m = shadowOf(AppWidgetManager.getInstance(app));
        // Each created widget gets its own id, and views are fetched per id so that state can be
        // checked per instance.
        int[] ids = m.createWidgets(CalculatorWidget.class, R.layout.calculator_widget, n);
        View[] v = new View[n];
        for (int i = 0; i < n; i++) v[i] = m.getViewFor(ids[i]);
        return v;
    }

    private static void tap(View w, int... keys) {
        for (int k : keys) click(w.findViewById(k));
    }

    private static String display(View w) {
        return ((TextView) w.findViewById(R.id.calDisplay)).getText().toString();
    }

    private static final int[] PIN_KEYS = {R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4};

    @Test
    public void calculatorWidgetKeepsStatePerInstanceAndOpensVaultOnPin() {
        vault(false);
        View[] w = widgets(2);
        // Entering 12 + 3 = on the first widget shows 15 and leaves the second widget at its
        // initial 0.
        tap(w[0], R.id.btn_1, R.id.btn_2, R.id.btn_plus, R.id.btn_3, R.id.btn_equal);
        assertEquals("15", display(w[0]));
        assertEquals("0", display(w[1]));
        // Typing the PIN and tapping the display opens nothing while stealth mode is off.
        tap(w[1], PIN_KEYS);
        tap(w[1], R.id.calDisplay);
        assertNull(next());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mStealthMode", true).commit();
        // With stealth on, only the widget whose display holds the PIN opens PhotoLocker. That
        // display then resets to 0 while the other keeps 15.
        tap(w[0], R.id.calDisplay);
        assertNull(next());
        tap(w[1], R.id.calDisplay);
        assertEquals(PhotoLocker.class.getName(), next().getComponent().getClassName());
        assertEquals("0", display(w[1]));
        assertEquals("15", display(w[0]));
    }

    @Test
    public void calculatorOperationsChainingPercentAndMemory() {
        CalculatorWidget c = new CalculatorWidget();
        // handleNumber appends the digit to the current text, replacing a lone 0 or an empty text.
        assertEquals("7", c.handleNumber("7", "0"));
        assertEquals("123", c.handleNumber("3", "12"));
        assertEquals("5", c.handleNumber("5", ""));
        // calculate takes the operator, then the second operand, then the first: 10 - 4 = 6, 10 /
        // 4 = 2.5, 1 / 3 shown with 14 decimals, 15 % of 200 = 30. An unknown operator returns the
        // first operand, and an empty first operand returns the second.
        assertEquals("6", c.calculate("-", "4", "10"));
        assertEquals("2.5", c.calculate("/", "4", "10"));
        assertEquals("0.33333333333333", c.calculate("/", "3", "1"));
        assertEquals("30", c.calculate("%", "15", "200"));
        assertEquals("10", c.calculate("?", "4", "10"));
        assertEquals("4", c.calculate("+", "4", ""));
        View w = widgets(1)[0];
        // Pressing an operator evaluates the pending one first, so 2 + 3 followed by × shows 5,
        // and then 4 = gives 20.
        tap(w, R.id.btn_2, R.id.btn_plus, R.id.btn_3, R.id.btn_multiply);
        assertEquals("5", display(w));
        tap(w, R.id.btn_4, R.id.btn_equal);
        assertEquals("20", display(w));
        // An operator followed directly by = reuses the display as the second operand, so 4 × =
        // gives 16.
        tap(w, R.id.btn_clearall, R.id.btn_4, R.id.btn_multiply, R.id.btn_equal);
        assertEquals("16", display(w));
        // M+ stores 16, 200 × 15 % gives 30, and MR brings back 16.
        tap(w, R.id.btn_mplus, R.id.btn_clearall, R.id.btn_2, R.id.btn_0, R.id.btn_0, R.id.btn_multiply,
                R.id.btn_1, R.id.btn_5, R.id.btn_percent);
        assertEquals("30", display(w));
        tap(w, R.id.btn_mr);
        assertEquals("16", display(w));
        tap(w, R.id.btn_clearall, R.id.btn_1, R.id.btn_dot, R.id.btn_5, R.id.btn_minus, R.id.btn_2, R.id.btn_equal);
        assertEquals("-0.5", display(w));
        // A leading dot starts 0.5 and repeated dots are ignored, so .5 + 1 = gives 1.5. Then + .
        // = leaves 1.5 unchanged.
        tap(w, R.id.btn_clearall, R.id.btn_dot, R.id.btn_5, R.id.btn_dot, R.id.btn_dot, R.id.btn_plus, R.id.btn_1, R.id.btn_equal);
        assertEquals("1.5", display(w));
        tap(w, R.id.btn_plus, R.id.btn_dot, R.id.btn_equal);
        assertEquals("1.5", display(w));
        // 1 / 0 shows Infinity, and adding 1 to it keeps Infinity.
        tap(w, R.id.btn_1, R.id.btn_divide, R.id.btn_0, R.id.btn_equal, R.id.btn_plus, R.id.btn_1, R.id.btn_equal);
        assertEquals("Infinity", display(w));
        Locale device = Locale.getDefault();
        // Under a German default locale the result still uses a dot, and finally restores the
        // device locale for later tests.
        Locale.setDefault(Locale.GERMANY);
        try {
            tap(w, R.id.btn_clearall, R.id.btn_1, R.id.btn_divide, R.id.btn_4, R.id.btn_equal);
            assertEquals("0.25", display(w));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void sharedPinWithCompanionOpensLockerChooser() throws Exception {
        vault(true);
        // The copied config gives the companion's .VL folder the same PIN. With the named package
        // installed and its provider reporting stealth, tapping the PIN opens LockersLauncher with
        // the PIN as LOCKER_PASS.
        FileUtils.copyFile(new File(ROOT, ".config"), new File(STORAGE, ".VL/.config"));
        PackageInfo video = new PackageInfo();
        video.packageName = Constants.PHOTO_LOCKER_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(video);
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.obbemex.videolocker10.SharedProvider";
        Robolectric.buildContentProvider(SharedProvider.class).create(info);
        View w = widgets(1)[0];
        tap(w, PIN_KEYS);
        tap(w, R.id.calDisplay);
        Intent chooser = next();
        assertEquals(LockersLauncher.class.getName(), chooser.getComponent().getClassName());
        assertEquals(PIN, chooser.getStringExtra("LOCKER_PASS"));

        Activity l = Robolectric.buildActivity(LockersLauncher.class, chooser).setup().get();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the chooser sends the CUSTOM_INTENT_URI broadcast, addressed to that package
        // and carrying the PIN, and finishes the chooser. Item 0 opens PhotoLocker instead.
        shadowOf(d).clickOnItem(1);
        idle();
        Intent toVideo = null;
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if (Constants.CUSTOM_INTENT_URI.equals(b.getAction())) toVideo = b;
        assertEquals(PIN, toVideo.getStringExtra("LOCKER_PASS"));
        assertEquals(Constants.PHOTO_LOCKER_PACKAGE, toVideo.getPackage());
        assertTrue(l.isFinishing());

        Robolectric.buildActivity(LockersLauncher.class, chooser).setup();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        idle();
        assertEquals(PhotoLocker.class.getName(), next().getComponent().getClassName());
    }

    /**
     * Sends an ordered outgoing-call broadcast with the number as its initial result data and
     * returns the result data once all receivers have run. Null means a receiver cancelled the
     * call, and "unset" means the final receiver never ran.
     */
    private String dial(String number) {
        final String[] out = {"unset"};
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent i) {
                        out[0] = getResultData();
                    }
                }, null, Activity.RESULT_OK, number, null);
        idle();
        return out[0];
    }

    @Test
    public void dialingStarPinOpensVaultAndCancelsCall() {
        vault(true);
        // With stealth on, a star followed by the PIN cancels the call and opens the vault, and a
        // leading zero after the star is accepted too. A number that is too short, too long, has
        // no star or holds a wrong PIN passes through unchanged.
        assertNull(dial("*1234"));
        assertEquals(PhotoLocker.class.getName(), next().getComponent().getClassName());
        assertNull(dial("*01234"));
        assertNotNull(next());
        assertEquals("*123", dial("*123"));
        assertEquals("*123456789", dial("*123456789"));
        assertEquals("1234", dial("1234"));
        assertEquals("*5678", dial("*5678"));
        assertNull(next());
        // With stealth off, even the correct *1234 goes through as a normal call.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mStealthMode", false).commit();
        assertEquals("*1234", dial("*1234"));
        assertNull(next());
    }

    @Test
    public void launchBroadcastWithMatchingPassOpensVault() {
        vault(false);
        Intent launch = new Intent("com.obbemex.photoLocker.broadcast.main");
        // A launch broadcast opens the vault only when LOCKER_PASS matches the PIN, even with
        // stealth off.
        app.sendBroadcast(new Intent(launch).putExtra("LOCKER_PASS", "9999"));
        idle();
        assertNull(next());
        app.sendBroadcast(new Intent(launch).putExtra("LOCKER_PASS", PIN));
        idle();
        assertEquals(PhotoLocker.class.getName(), next().getComponent().getClassName());
    }
}
