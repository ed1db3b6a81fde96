/*
 * Robolectric tests that drive the album screen as a user would. Each test sets up a vault, hides
 * pictures into an album and opens AlbumContents with the extras its grid sends. It then taps
 * through the grid, the selection bar, the dialogs and the camera flow. Results are checked
 * through files on disk, database rows and started intents. Decrypted thumbnails are recognised by
 * a red centre pixel.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.GridView;
import android.widget.ImageView;

import albums.ImageItem;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.iangclifton.android.floatlabel.FloatLabel;
import database.DbAdapter;
import encryption.PictureEncryption;
import folders.CFolder;
import library.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class AlbumContentsTest extends AppTestBase {
    private CFolder album;
    private ActivityController<AlbumContents> screen;

    /** Hides n pictures p0.jpg (newest) .. into the album "Personal" and opens it as its album grid does. */
    private AlbumContents open(int n) throws Exception {
        setUpVault(PIN, EMAIL);
        // Index 1 of the stored folder list; the move test treats index 0 as the other album.
        album = DbAdapter.getSingleInstance().getFolderArrays().get(1);
        for (int i = 0; i < n; i++) {
            // Each picture is one minute older than the one before: p0 at 1500000000000 ms, p1
            // 60000 ms earlier and p2 120000 ms earlier, so the grid lists them as p0, p1, p2.
            hidePicture(new File(album.getPath()), "p" + i + ".jpg").setLastModified(1500000000000L - i * 60000L);
        }
        ((MyApplication) app).mLastPause = System.currentTimeMillis();
        // With mLastPause set to now just above, the 5 s check in MyFragmentActivity.onResume does
        // not send the new screen to the PIN.
        Intent i = new Intent(app, AlbumContents.class).putExtra("_id", album.get_id())
                .putExtra("name", album.getName()).putExtra("path", album.getPath());
        // setup drives the activity from create through resume, so the fragment is attached and
        // keepBehindPin has run.
        screen = Robolectric.buildActivity(AlbumContents.class, i).setup();
        idle();
        return screen.get();
    }

    private static void settle() {
        // Advances the main looper clock by one second, so delayed main-thread work due within
        // that time runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static boolean showsRed(View cell) {
        Drawable d = ((ImageView) cell.findViewById(R.id.image)).getDrawable();
        if (!(d instanceof BitmapDrawable)) return false;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // Checks only the centre pixel; a drawable that is not a bitmap, or no drawable, counts as
        // not red.
        return red(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
    }

    static boolean red(int p) {
        // Loose bounds so JPEG noise still passes: 250,10,5 counts as red and 180,0,0 does not.
        return Color.red(p) > 200 && Color.green(p) < 60 && Color.blue(p) < 60;
    }

    static void confirm() {
        // Presses the positive button of the dialog currently showing, then lets queued work run.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    /**
     * A hidden picture keeps its name with .pl appended, and its thumbnail has the same name under
     * .thumbs.
     */
    private static File pl(String dir, String name) {
        return new File(dir, name + ".pl");
    }

    private static File thumb(String dir, String name) {
        return new File(dir, ".thumbs/" + name + ".pl");
    }

    @Test
    public void gridShowsDecryptedThumbnailsTapOpensViewerPlayStartsSlideshow() throws Exception {
        AlbumContents a = open(3);
        GridView grid = (GridView) a.findViewById(R.id.albumGrid);
        // Waits until all three cells exist and each shows a decrypted red thumbnail.
        waitFor(() -> grid.getChildCount() == 3 && showsRed(grid.getChildAt(0))
                && showsRed(grid.getChildAt(1)) && showsRed(grid.getChildAt(2)));
        // Outside selection, a tap opens the viewer at that position with the slideshow off.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        Intent v = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), v.getComponent().getClassName());
        assertEquals(album.getPath(), v.getStringExtra("INTENT_ALBUM_PATH"));
        assertEquals(1, v.getIntExtra("INTENT_SELECTED_ITEM", -1));
        assertFalse(v.getBooleanExtra("INTENT_SLIDE_SHOW", false));
        // The play button starts the viewer at position 0 with the slideshow on.
        click(a.findViewById(R.id.play));
        v = shadowOf(a).getNextStartedActivity();
        assertEquals(PhotoView.class.getName(), v.getComponent().getClassName());
        assertEquals(0, v.getIntExtra("INTENT_SELECTED_ITEM", -1));
        assertTrue(v.getBooleanExtra("INTENT_SLIDE_SHOW", false));
    }

    @Test
    public void longPressSelectsThenSelectAllAndDelete() throws Exception {
        AlbumContents a = open(2);
        GridView grid = (GridView) a.findViewById(R.id.albumGrid);
        waitFor(() -> grid.getChildCount() == 2);
        View bar = a.findViewById(R.id.bottomPanel2);
        // A long press starts selection and brings up the bottom selection bar.
        assertTrue(grid.getChildAt(0).performLongClick());
        settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // leaving selection and selecting again brings the selection bar back on screen
        click(a.findViewById(R.id.action_mode_close_button));
        settle();
        assertEquals(View.GONE, bar.getVisibility());
        assertTrue(grid.getChildAt(0).performLongClick());
        settle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // After selection is entered again, the bar must be fully back: no leftover offset from
        // hiding, on screen and level with the normal bottom panel.
        assertEquals(0f, bar.getTranslationY(), 0f);
        assertTrue(bar.getGlobalVisibleRect(new Rect()));
        assertEquals(bar.getTop(), a.findViewById(R.id.bottomPanel).getTop());
        assertTrue(((Checkable) grid.getChildAt(0)).isChecked());
        assertFalse(((Checkable) grid.getChildAt(1)).isChecked());
        // In selection a tap toggles the cell instead of opening the viewer, so nothing starts and
        // cell 0 is unchecked again.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertFalse(((Checkable) grid.getChildAt(0)).isChecked());
        click(a.findViewById(R.id.selectAll));
        for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.check).getVisibility());
        }
        // Delete asks first; after confirming, the hidden files and their thumbnails are gone and
        // the screen reports RESULT_OK to its caller.
        click(a.findViewById(R.id.delete));
        confirm();
        waitFor(() -> grid.getAdapter().getCount() == 0);
        assertEquals(0, FileUtils.listFiles(album.getPath()).length);
        assertEquals(0, new File(album.getPath(), ".thumbs").list().length);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void selectionUnhidesAndMovesToAnotherAndANewAlbum() throws Exception {
        AlbumContents a = open(3);
        String path = album.getPath();
        String family = DbAdapter.getSingleInstance().getFolderArrays().get(0).getPath();
        GridView grid = (GridView) a.findViewById(R.id.albumGrid);
        waitFor(() -> grid.getChildCount() == 3);

        // Cell 0 is p0, the newest picture.
        grid.getChildAt(0).performLongClick();
        click(a.findViewById(R.id.unhide));
        confirm();
        // Unhide writes the plain picture under DCIM with its original name and removes both .pl
        // files.
        File out = new File(STORAGE, "DCIM/p0.jpg");
        waitFor(() -> out.exists() && grid.getAdapter().getCount() == 2);
        assertFalse(pl(path, "p0.jpg").exists() || thumb(path, "p0.jpg").exists());
        byte[] bytes = Files.readAllBytes(out.toPath());
        // Decoding the restored file as a red bitmap shows it was decrypted, not copied as
        // ciphertext.
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        assertEquals(64, b.getWidth());
        assertTrue(red(b.getPixel(32, 24)));

        // With p0 gone, cell 0 is now p1.
        grid.getChildAt(0).performLongClick();
        click(a.findViewById(R.id.move));
        // The positive button of the move dialog sends p1 to the album at index 0, together with
        // its thumbnail.
        confirm();
        waitFor(() -> pl(family, "p1.jpg").exists() && grid.getAdapter().getCount() == 1);
        assertTrue(thumb(family, "p1.jpg").exists());
        assertFalse(pl(path, "p1.jpg").exists() || thumb(path, "p1.jpg").exists());

        grid.getChildAt(0).performLongClick();
        click(a.findViewById(R.id.move));
        // The negative button of the move dialog opens the new-album dialog instead.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        MaterialDialog add = dialog();
        ((FloatLabel) add.findViewById(R.id.etFolderName)).getEditText().setText("Trips");
        // Confirming with the name Trips creates that folder under ROOT and moves p2 into it.
        confirm();
        String trips = new File(ROOT, "Trips").getPath();
        waitFor(() -> pl(trips, "p2.jpg").exists() && grid.getAdapter().getCount() == 0);
        assertTrue(thumb(trips, "p2.jpg").exists());
        // The new album must also have a database row, not only a folder.
        boolean row = false;
        for (CFolder f : DbAdapter.getSingleInstance().getFolderArrays()) row |= f.getPath().equals(trips);
        assertTrue(row);
    }

    /** The camera's picture store: one MediaStore row whose file is FILE. */
    public static class Media extends ContentProvider {
        /**
         * Every query returns one row whose DATA is this file, whatever the URI or selection, and
         * insert always answers with id 1.
         */
        static final File FILE = new File(STORAGE, "DCIM/Camera/IMG_1.jpg");

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
            // Built on the caller's projection, so only a DATA column in it receives the file's
            // path.
            MatrixCursor c = new MatrixCursor(proj);
            c.newRow().add(MediaStore.Images.Media.DATA, FILE.getPath());
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            return 0;
        }
    }

    @Test
    public void cameraPictureIsHiddenIntoAlbumAndAddOpensPicker() throws Exception {
        // Registers Media under the authority that MediaStore URIs use, so the screen's camera
        // requests reach it.
        Robolectric.setupContentProvider(Media.class, "media");
        // Makes Camera.isCameraAvailable report true.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        AlbumContents a = open(0);
        click(a.findViewById(R.id.camera));
        // The capture intent carries the output URI that the camera is expected to write to.
        Intent cam = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        byte[] jpeg = Files.readAllBytes(makePicture(new File(STORAGE, "tmp"), "shot.jpg", Color.RED).toPath());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera: finds the file behind that URI through Media and writes the red JPEG
        // there.
        try (Cursor c = app.getContentResolver().query(out, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            new File(c.getString(0)).getParentFile().mkdirs();
            Files.write(new File(c.getString(0)).toPath(), jpeg);
        }
        // Returning RESULT_OK makes the screen hide the new picture into this album.
        shadowOf(a).receiveResult(cam, Activity.RESULT_OK, null);
        File hidden = pl(album.getPath(), "IMG_1.jpg");
        GridView grid = (GridView) a.findViewById(R.id.albumGrid);
        waitFor(() -> hidden.exists() && grid.getAdapter().getCount() == 1);
        // The camera's original file is removed once the picture is hidden.
        assertFalse(Media.FILE.exists());
        assertTrue(thumb(album.getPath(), "IMG_1.jpg").exists());
        // Decrypting the hidden file gives back exactly the bytes the camera wrote.
        assertArrayEquals(jpeg, new PictureEncryption(app).getDecryptedBitmapBytes(hidden.getPath()));

        // The add button passes this album's id under "_id", which PhotoPicker.getDefaultFolderId
        // reads as its default album.
        Intent pick = tapAddPictures(a);
        assertEquals(PhotoPicker.class.getName(), pick.getComponent().getClassName());
        assertEquals(album.get_id(), pick.getLongExtra("_id", -1));
        // The id must still be passed after the activity is recreated.
        AlbumContents again = screen.recreate().get();
        idle();
        assertEquals(album.get_id(), tapAddPictures(again).getLongExtra("_id", -1));
    }

    /** Taps the first button of the floating menu, the last view on screen; returns what it starts. */
    private static Intent tapAddPictures(Activity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        // Relies on the floating menu being the last view added to the content view.
        ViewGroup menu = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        click(menu.getChildAt(0));
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void sameNamesGetUniqueNames() throws Exception {
        setUpVault(PIN, EMAIL);
        String dir = new File(ROOT, "Personal").getPath();
        for (int i = 0; i < 3; i++) hidePicture(new File(dir), "a.jpg");
        // The second and third copies of a.jpg get the prefixes r0_ and r1_, each with its own
        // thumbnail.
        for (String n : new String[]{"a.jpg", "r0_a.jpg", "r1_a.jpg"}) {
            assertTrue(n, pl(dir, n).exists() && thumb(dir, n).exists());
        }
        // The three-argument form returns a bare name, unchanged when free; the one-argument form
        // works on full paths and, when the name is taken, prefixes r0 without an underscore.
        assertEquals("b.jpg", FileUtils.getUniqueFileName(dir, "b.jpg", ".pl"));
        assertEquals(dir + "/r0a.jpg.pl", FileUtils.getUniqueFileName(dir + "/a.jpg.pl"));
        assertEquals(dir + "/b.jpg", FileUtils.getUniqueFileName(dir + "/b.jpg"));

        String family = new File(ROOT, "Family").getPath();
        hidePicture(new File(family), "a.jpg");
        ImageItem item = new ImageItem("0", pl(family, "a.jpg").getPath());
        item.setThumbPath(thumb(family, "a.jpg").getPath());
        // Moving a.jpg into a folder that already holds a, r0_a and r1_a gives r2_a with its
        // thumbnail and removes the source file.
        assertTrue(item.moveFileTo(dir));
        assertTrue(pl(dir, "r2_a.jpg").exists() && thumb(dir, "r2_a.jpg").exists());
        assertFalse(pl(family, "a.jpg").exists());
    }
}
