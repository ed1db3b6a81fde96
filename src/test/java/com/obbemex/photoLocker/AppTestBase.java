/*
 * Base for the app's Robolectric tests: it runs with native graphics, so real JPEGs are encoded
 * and decoded, and before each test it rebuilds an empty external storage under target. JUnit runs
 * this @Before before any subclass @Before, so subclasses start from wiped storage and cleared
 * static state. setUpVault plays the app's first setup through its PIN and email screens and
 * returns the intent those screens end with. The other helpers click views, enter PINs, read the
 * latest dialog or toast, and create real pictures, plain or hidden with the app's own encryption.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import database.DbAdapter;
import encryption.PictureEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Shared set-up: a fresh app state on one fixed external storage, and the app's own first setup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    /**
     * Absolute, so paths built here from STORAGE and ROOT compare equal to paths the app derives
     * from the external storage directory set in resetApp.
     */
    protected static final File STORAGE = new File("target/test-storage").getAbsoluteFile();
    /**
     * Folder under which the tests expect album folders, for example ROOT/Personal.
     */
    protected static final File ROOT = new File(STORAGE, ".PL");
    protected static final String PIN = "1234";
    protected static final String EMAIL = "owner@mail.example";
    /**
     * Indexed by digit value: DIGITS[3] is button_three.
     */
    private static final int[] DIGITS = {R.id.button_zero, R.id.button_one, R.id.button_two,
            R.id.button_three, R.id.button_four, R.id.button_five, R.id.button_six,
            R.id.button_seven, R.id.button_eight, R.id.button_nine};

    protected Application app;

    @Before
    public void resetApp() throws Exception {
        // The whole storage tree is deleted and recreated, so no album, picture or export from an
        // earlier test is left.
        FileUtils.deleteDirectory(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The DbAdapter and Login static fields and the secret key are cleared so state from an
        // earlier test does not carry over.
        setStatic(DbAdapter.class, "dbAdapter", null);
        setStatic(Login.class, "login", null);
        Common.SECRET_KEY = null;
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Sets a static field through reflection, including private ones; throws NoSuchFieldException
     * if the field name does not exist.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    protected static void idle() {
        // Runs every task queued on the paused main looper, including tasks those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View v) {
        // The idle lets handlers posted by the click, such as dialogs and activity starts, take
        // effect before the caller asserts.
        v.performClick();
        idle();
    }

    /** Taps the digits of the PIN pad shown in the activity, then OK. */
    protected static void enterPin(View pad, String pin) {
        // c - '0' maps '0'..'9' to 0..9, so "1234" taps button_one, two, three and four, then OK;
        // a non-digit character indexes outside DIGITS and throws.
        for (char c : pin.toCharArray()) pad.findViewById(DIGITS[c - '0']).performClick();
        click(pad.findViewById(R.id.button_ok));
    }

    /** Runs the first setup through StepNewPassword and StepEmail; returns the screen it opens. */
    protected Intent setUpVault(String pin, String email) {
        Activity step1 = Robolectric.buildActivity(StepNewPassword.class).setup().get();
        View pad = step1.findViewById(android.R.id.content);
        // The same PIN is entered twice on the one pad, as a new PIN and as its confirmation,
        // after which StepNewPassword starts StepEmail.
        enterPin(pad, pin);
        enterPin(pad, pin);
        Intent toEmail = shadowOf(step1).getNextStartedActivity();
        // StepEmail is built from the intent StepNewPassword started, so any extras it carries
        // reach the email step.
        Activity step2 = Robolectric.buildActivity(StepEmail.class, toEmail).setup().get();
        ((EditText) step2.findViewById(R.id.email)).setText(email);
        click(step2.findViewById(R.id.btnNext));
        return shadowOf(step2).getNextStartedActivity();
    }

    /** Waits, a bounded time, for work of other threads (the image loader) to show. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 20 ms, about ten seconds; each round drains the looper so results
        // posted from other threads reach the views.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    protected static MaterialDialog dialog() {
        // Throws ClassCastException if the latest dialog is not a MaterialDialog; SendTo results
        // use AlertDialog and are read another way.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    protected static void press(MaterialDialog d, DialogAction action) {
        click(d.getActionButton(action));
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A small real JPEG picture. */
    protected static File makePicture(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        // 64 by 48 pixels of one colour at JPEG quality 90; the tests check this width and the
        // centre colour after decryption.
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(color);
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Hides a new picture into the album through the app's own encryption. */
    protected File hidePicture(File album, String name) throws Exception {
        File src = makePicture(new File(STORAGE, "DCIM"), name, Color.RED);
        new PictureEncryption(app).processPicture(album.getPath(), src.getPath());
        // Returns where the encrypted copy is expected, the name plus ".pl" in the album; its
        // existence is not checked here.
        return new File(album, name + ".pl");
    }
}
