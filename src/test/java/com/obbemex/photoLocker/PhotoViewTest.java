/*
 * Robolectric tests for the PhotoView picture viewer and the picture encryption it relies on.
 * hide() builds a vault and hidden pictures in the second folder, storing that folder in dir.
 * view() then launches PhotoView with the same extras the album grid sends and drains the main
 * looper. The static helpers read the pager, the text views and the decrypted files back so that
 * each test can check the screen and the disk after clicks, taps and looper advances. Tests that
 * build their own pictures call setUpVault and set dir themselves before view() or
 * PictureEncryption.
 */
package com.obbemex.photoLocker;

import static com.obbemex.photoLocker.AlbumContentsTest.confirm;
import static com.obbemex.photoLocker.AlbumContentsTest.red;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import database.DbAdapter;
import encryption.Encryption;
import encryption.PictureEncryption;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class PhotoViewTest extends AppTestBase {
    /**
     * Path of the folder that the pictures are hidden in; view() reads it, so a test must fill it
     * first.
     */
    private String dir;

    /** Sets up the vault and hides n pictures p0.jpg (newest) .. into "Personal". */
    private void hide(int n) throws Exception {
        setUpVault(PIN, EMAIL);
        dir = DbAdapter.getSingleInstance().getFolderArrays().get(1).getPath();
        for (int i = 0; i < n; i++) {
            // Each picture is 60000 ms older than the one before it, so p0 is the newest and p2
            // the oldest, which fixes the order the viewer pages through them.
            hidePicture(new File(dir), "p" + i + ".jpg").setLastModified(1500000000000L - i * 60000L);
        }
    }

    /** Opens the viewer as the album grid does. */
    private PhotoView view(int pos, boolean slideShow) {
        ((MyApplication) app).mLastPause = System.currentTimeMillis();
        Intent i = new Intent(app, PhotoView.class).putExtra("INTENT_ALBUM_PATH", dir)
                .putExtra("INTENT_SELECTED_ITEM", pos).putExtra("INTENT_SLIDE_SHOW", slideShow);
        // setup() runs the activity through create, start and resume, and idle() lets posted work
        // such as bitmap loading run before the caller looks at the screen.
        PhotoView v = Robolectric.buildActivity(PhotoView.class, i).setup().get();
        idle();
        return v;
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.pager);
    }

    private static Bitmap shown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // Pages are tagged with their adapter position, so comparing the tag with
            // getCurrentItem() picks the visible page out of the neighbours the pager keeps alive.
            if (page.getTag().equals(pager.getCurrentItem())) {
                Drawable d = ((ImageView) page.findViewById(R.id.image)).getDrawable();
                // Null until the page has a BitmapDrawable, which lets callers poll with waitFor
                // until decoding has finished.
                return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
            }
        }
        return null;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static Bitmap decrypt(PictureEncryption enc, File f) throws Exception {
        byte[] b = enc.getDecryptedBitmapBytes(f.getPath());
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // A down and an up event 50 ms apart at the same point make a short tap rather than a
        // drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // Advances the paused main looper by 400 ms so callbacks that the touch handling posts
        // with a delay run before the test checks visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void showsDecryptedPictureCounterArrowsAndTapTogglesBars() throws Exception {
        hide(3);
        PhotoView v = view(1, false);
        ViewPager pager = pager(v);
        // The counter is one-based: position 1 of 3 pictures reads "2/3".
        assertEquals("2/3", text(v, R.id.progress));
        waitFor(() -> shown(pager) != null && shown(pager).getWidth() == 64);
        // Hidden test pictures decode at 64 x 48, so a width of 64 means the full picture is shown
        // rather than a thumbnail.
        assertEquals(48, shown(pager).getHeight());
        assertTrue(red(shown(pager).getPixel(32, 24)));
        click(v.findViewById(R.id.left));
        assertEquals("1/3", text(v, R.id.progress));
        click(v.findViewById(R.id.left));
        // A second left press from the first picture keeps the pager at 0 instead of wrapping to
        // the end.
        assertEquals(0, pager.getCurrentItem());
        click(v.findViewById(R.id.right));
        click(v.findViewById(R.id.right));
        click(v.findViewById(R.id.right));
        // From position 0, two right presses reach the last picture; the third leaves it at "3/3".
        assertEquals("3/3", text(v, R.id.progress));

        View bottom = v.findViewById(R.id.bottomPanel), top = v.findViewById(R.id.topPanel);
        // Position 2 is the current page after the arrow presses above.
        View img = pager.findViewWithTag(2).findViewById(R.id.image);
        tap(img);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(View.GONE, top.getVisibility());
        tap(img);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals(View.VISIBLE, top.getVisibility());
        // Without any further touch, five seconds of looper time hide the bars again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, bottom.getVisibility());
    }

    @Test
    public void slideshowUsesDelayFromSettingsAndStops() throws Exception {
        hide(3);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("mSlideDelay", "1").commit();
        PhotoView v = view(0, true);
        ViewPager pager = pager(v);
        // In slideshow mode the bars start hidden.
        assertEquals(View.GONE, v.findViewById(R.id.bottomPanel).getVisibility());
        Thread.sleep(500);
        idle();
        // Half a second into a 1 s delay the first slide is still shown.
        assertEquals("1/3", text(v, R.id.progress));
        waitFor(() -> pager.getCurrentItem() == 2);
        long t = System.currentTimeMillis();
        assertEquals("3/3", text(v, R.id.progress));
        // After the last picture the slideshow wraps round to the first, and the time from "3/3"
        // to position 0 measures one slide.
        waitFor(() -> pager.getCurrentItem() == 0);
        t = System.currentTimeMillis() - t;
        // one slide: 1 s from the settings, not the default 3 s
        assertTrue("one slide took " + t + " ms", t >= 500 && t < 2500);
        // Pressing play during the slideshow stops it; the position read after 1.1 s must not
        // change in the next 1.1 s.
        click(v.findViewById(R.id.play));
        Thread.sleep(1100);
        idle();
        int at = pager.getCurrentItem();
        Thread.sleep(1100);
        idle();
        assertEquals(at, pager.getCurrentItem());
    }

    @Test
    public void unhideDeleteAndMoveTheShownPicture() throws Exception {
        hide(3);
        PhotoView v = view(0, false);
        // The first folder of the vault, the one that move sends the picture to.
        String family = DbAdapter.getSingleInstance().getFolderArrays().get(0).getPath();

        click(v.findViewById(R.id.unhide));
        confirm();
        // Unhide writes the decrypted picture back to DCIM under its plain name, readable again as
        // a 64-pixel-wide bitmap.
        byte[] out = Files.readAllBytes(new File(STORAGE, "DCIM/p0.jpg").toPath());
        assertEquals(64, BitmapFactory.decodeByteArray(out, 0, out.length).getWidth());
        assertFalse(new File(dir, "p0.jpg.pl").exists() || new File(dir, ".thumbs/p0.jpg.pl").exists());
        // The viewer stays open with the remaining two pictures and shows the next one as "1/2".
        assertEquals("1/2", text(v, R.id.progress));

        click(v.findViewById(R.id.delete));
        confirm();
        assertFalse(new File(dir, "p1.jpg.pl").exists() || new File(dir, ".thumbs/p1.jpg.pl").exists());
        assertEquals("1/1", text(v, R.id.progress));

        click(v.findViewById(R.id.move));
        confirm();
        assertTrue(new File(family, "p2.jpg.pl").exists() && new File(family, ".thumbs/p2.jpg.pl").exists());
        // Moving the last picture empties the pager, and the activity reports RESULT_OK so the
        // caller can refresh.
        assertEquals(0, pager(v).getAdapter().getCount());
        assertEquals(Activity.RESULT_OK, shadowOf(v).getResultCode());
    }

    @Test
    public void shareSendsADecryptedCopyRemovedAfter() throws Exception {
        hide(1);
        File mine = new File(STORAGE, "DCIM/p0.jpg");
        mine.getParentFile().mkdirs();
        // A file already sits at the picture's plain name, so the shared copy has to go to another
        // name and this file must survive.
        Files.write(mine.toPath(), new byte[] {1, 2, 3});
        PhotoView v = view(0, false);
        click(v.findViewById(R.id.share));
        Intent chooser = shadowOf(v).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        File copy = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The copy goes next to the existing DCIM/p0.jpg rather than replacing it.
        assertEquals(new File(STORAGE, "DCIM/r0p0.jpg"), copy);
        assertArrayEquals(new PictureEncryption(app).getDecryptedBitmapBytes(dir + "/p0.jpg.pl"),
                Files.readAllBytes(copy.toPath()));
        shadowOf(v).receiveResult(chooser, Activity.RESULT_OK, null);
        // Receiving the chooser result does not remove the copy at once; only two seconds of
        // looper time later is it gone.
        assertTrue(copy.exists());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(copy.exists());
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(mine.toPath()));
        assertTrue(new File(dir, "p0.jpg.pl").exists());
    }

    @Test
    public void rotateTurnsPictureAndThumbnailAndInfoShowsIt() throws Exception {
        setUpVault(PIN, EMAIL);
        dir = DbAdapter.getSingleInstance().getFolderArrays().get(1).getPath();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLUE);
        Paint p = new Paint();
        p.setColor(Color.RED);
        // The left half is red and the right half blue, so the pixel colours show which way the
        // picture was turned.
        c.drawRect(0, 0, 32, 48, p);
        File src = new File(STORAGE, "DCIM/p0.jpg");
        src.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(src)) {
            // PNG keeps the colours exact; the .jpg name is only what the hidden file and the info
            // dialog are named after.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        PictureEncryption enc = new PictureEncryption(app);
        enc.processPicture(dir, src.getPath());
        File pic = new File(dir, "p0.jpg.pl"), thumb = new File(dir, ".thumbs/p0.jpg.pl");
        Bitmap t = decrypt(enc, thumb);
        int s = t.getWidth();
        // Before rotation the thumbnail is red on its left edge and not on its right, both sampled
        // on the middle row.
        assertTrue(red(t.getPixel(4, s / 2)) && !red(t.getPixel(s - 4, s / 2)));

        PhotoView v = view(0, false);
        click(v.findViewById(R.id.rotate));
        ViewPager pager = pager(v);
        // Waits until the shown bitmap is 48 wide, i.e. the 64 x 48 picture turned to 48 x 64.
        waitFor(() -> shown(pager) != null && shown(pager).getWidth() == 48);
        assertEquals(48, decrypt(enc, pic).getWidth());
        assertEquals(64, decrypt(enc, pic).getHeight());
        // The red left half is now at the top: the pixel at (24, 4) is red.
        assertTrue(red(decrypt(enc, pic).getPixel(24, 4)));
        t = decrypt(enc, thumb);
        assertEquals(s, t.getHeight());
        // The thumbnail keeps its height s and its red side moves from left to top, sampled on the
        // middle column.
        assertTrue(red(t.getPixel(s / 2, 4)) && !red(t.getPixel(s / 2, s - 4)));

        click(v.findViewById(R.id.about));
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog shows the plain name without the .pl suffix.
        assertEquals("p0.jpg", text(info, R.id.fileName));
        // The size shown is that of the encrypted file on disk, formatted as the platform formats
        // file sizes.
        assertEquals(Formatter.formatFileSize(v, pic.length()), text(info, R.id.fileSize));
        // Dimensions are read after rotation, width first: "48 X 64".
        assertEquals("48 X 64", text(info, R.id.size));
        // The date has the form dd/month-word/yyyy HH:mm.
        assertTrue(text(info, R.id.lastMod).matches("\\d\\d/\\w+/\\d{4} \\d\\d:\\d\\d"));
    }

    @Test
    public void encryptionChangesOnlyTheFirst2048BytesAndRoundTrips() throws Exception {
        setUpVault(PIN, EMAIL);
        // Same folder that getFolderArrays().get(1) returns in the tests above, built here from
        // ROOT.
        dir = new File(ROOT, "Personal").getPath();
        Bitmap b = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        Random r = new Random(7);
        // Seeded random opaque noise compresses poorly, so the JPEG comes out larger than 4096
        // bytes and has plenty of bytes past offset 2048.
        for (int x = 0; x < 96; x++) for (int y = 0; y < 96; y++) b.setPixel(x, y, r.nextInt() | 0xFF000000);
        File src = new File(STORAGE, "DCIM/n.jpg");
        src.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(src)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        byte[] plain = Files.readAllBytes(src.toPath());
        assertTrue(plain.length > 4096);
        PictureEncryption enc = new PictureEncryption(app);
        assertTrue(enc.processPicture(dir, src.getPath()));
        // Hiding removes the source file.
        assertFalse(src.exists());
        File hidden = new File(dir, "n.jpg.pl");
        byte[] coded = Files.readAllBytes(hidden.toPath());
        int n = plain.length;
        // Encryption keeps the file length unchanged.
        assertEquals(n, coded.length);
        for (int i = 0; i < 2048; i += 16) {
            // Every 16-byte block of the first 2048 bytes differs from the plain file.
            assertFalse(Arrays.equals(Arrays.copyOfRange(plain, i, i + 16), Arrays.copyOfRange(coded, i, i + 16)));
        }
        // All bytes from offset 2048 to the end are left as they were.
        assertArrayEquals(Arrays.copyOfRange(plain, 2048, n), Arrays.copyOfRange(coded, 2048, n));
        assertArrayEquals(plain, enc.getDecryptedBitmapBytes(hidden.getPath()));
        byte[] thumb = Files.readAllBytes(new File(dir, ".thumbs/n.jpg.pl").toPath());
        // The stored thumbnail is not a decodable image until it has been decrypted.
        assertNull(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
        assertNotNull(decrypt(enc, new File(dir, ".thumbs/n.jpg.pl")));

        // decryptPicture puts the picture back in the given folder under its plain name and
        // removes both the hidden file and its thumbnail.
        assertTrue(enc.decryptPicture(src.getParent(), hidden.getPath()));
        assertArrayEquals(plain, Files.readAllBytes(src.toPath()));
        assertFalse(hidden.exists() || new File(dir, ".thumbs/n.jpg.pl").exists());

        Encryption e = new Encryption();
        e.setKey(Common.getKey(app));
        String code = e.encryptString("secret text");
        assertNotEquals("secret text", code);
        assertEquals("secret text", e.decryptString(code));
        Encryption other = new Encryption();
        other.setKey(Encryption.generateKey("someone@else.example"));
        // A key generated from another address does not decrypt the text back.
        assertNotEquals("secret text", other.decryptString(code));
        try {
            e.encryptString("");
            // Encrypting the empty string has to throw ResultErrorException; reaching fail() means
            // it returned.
            fail();
        } catch (ResultErrorException expected) {
        }
    }
}
