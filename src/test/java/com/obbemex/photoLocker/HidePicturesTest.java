/*
 * Checks hiding gallery pictures into albums: picking them in PhotoPicker, sharing them to SendTo,
 * and the cases where nothing may be hidden. FakeMediaStore is registered under the media store's
 * authority, so the app's gallery queries and deletes reach its table, and AsyncTask work runs
 * inline. A hidden picture must leave an encrypted file and a thumbnail in the album, its original
 * must be gone, and its media row must be deleted. The last test checks AlbumsProvider's bucket
 * list against the same fake table.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import albums.AlbumsProvider;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.BaseColumns;
import android.support.v7.app.ActionBar;
import android.widget.GridView;

import com.afollestad.materialdialogs.DialogAction;
import com.iangclifton.android.floatlabel.FloatLabel;

import database.DbAdapter;
import folders.CFolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class HidePicturesTest extends AppTestBase {

    @Before
    public void gallery() {
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Inserts one row through the resolver; the returned uri names the row by its new id and is
     * what inGallery later queries.
     */
    private Uri addMedia(String path, int bucket, String name, int type, long taken) {
        ContentValues v = new ContentValues();
        v.put("_data", path);
        v.put("bucket_id", bucket);
        v.put("bucket_display_name", name);
        v.put("media_type", type);
        v.put("datetaken", taken);
        return app.getContentResolver().insert(FakeMediaStore.FILES, v);
    }

    private Uri addPicture(File dir, String name, int bucket, long taken) throws Exception {
        // A real blue JPEG on disk with a media row of type 1 whose bucket name is the folder's
        // name.
        return addMedia(makePicture(dir, name, Color.BLUE).getPath(), bucket, dir.getName(), 1, taken);
    }

    private boolean inGallery(Uri uri) {
        try (Cursor c = app.getContentResolver().query(uri, null, null, null, null)) {
            // True while a media row with the uri's id still exists.
            return c.moveToFirst();
        }
    }

    private void assertHidden(String album, String name, File original) {
        assertTrue(new File(album, name + ".pl").isFile());
        assertTrue(new File(album, ".thumbs/" + name + ".pl").isFile());
        assertFalse(original.exists());
    }

    @Test
    public void photoPickerHidesTheTappedPictureIntoTheAlbumItWasStartedFor() throws Exception {
        setUpVault(PIN, EMAIL);
        // Index 1 is the second folder in the order DbAdapter returns them.
        CFolder album = DbAdapter.getSingleInstance().getFolderArrays().get(1);
        File cam = new File(STORAGE, "DCIM/Camera");
        // Bucket 7 holds two pictures taken at 100 and 300; bucket 9 holds one taken at 200.
        Uri older = addPicture(cam, "a.jpg", 7, 100);
        Uri newer = addPicture(cam, "b.jpg", 7, 300);
        addPicture(new File(STORAGE, "Pictures/Shots"), "s.jpg", 9, 200);
        ((MyApplication) app).mLastPause = System.currentTimeMillis();
        // The album's _ID extra selects the album the picker hides into.
        Intent start = new Intent(app, PhotoPicker.class).putExtra(BaseColumns._ID, album.get_id());
        PhotoPicker picker = Robolectric.buildActivity(PhotoPicker.class, start).setup().get();
        idle();
        ActionBar ab = picker.getSupportActionBar();
        // One navigation item per bucket, newest first: Camera (newest 300) is item 0 with two
        // pictures, Shots (200) is item 1 with one.
        assertEquals(2, ab.getNavigationItemCount());
        GridView grid = (GridView) picker.findViewById(R.id.galleryGrid);
        ab.setSelectedNavigationItem(1);
        idle();
        assertEquals(1, grid.getAdapter().getCount());
        ab.setSelectedNavigationItem(0);
        idle();
        assertEquals(2, grid.getAdapter().getCount());

        // Position 0 is the newest picture, b.jpg; the assertions below show only it is hidden
        // while a.jpg stays.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        click(picker.findViewById(R.id.hide));
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.msg_import_result, 1, 1), dialog().getContentView().getText().toString());
        assertHidden(album.getPath(), "b.jpg", new File(cam, "b.jpg"));
        assertTrue(new File(cam, "a.jpg").exists());
        // Hiding deletes the picture's media row and leaves the untouched picture's row, so the
        // grid drops to one entry.
        assertFalse(inGallery(newer));
        assertTrue(inGallery(older));
        assertEquals(1, grid.getAdapter().getCount());
        // Closing the result dialog finishes the picker with RESULT_OK.
        press(dialog(), DialogAction.POSITIVE);
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
    }

    private Activity share(Intent intent) {
        // setClass turns the share action intent into an explicit one for SendTo and returns the
        // same intent.
        return Robolectric.buildActivity(SendTo.class, intent.setClass(app, SendTo.class)).setup().get();
    }

    private static void pressResult() {
        // SendTo reports results in a platform AlertDialog, not a MaterialDialog, so
        // ShadowAlertDialog is used.
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sharedPictureIsHiddenIntoTheChosenAlbum() throws Exception {
        setUpVault(PIN, EMAIL);
        CFolder album = DbAdapter.getSingleInstance().getFolderArrays().get(0);
        File dir = new File(STORAGE, "Download");
        Uri pic = addPicture(dir, "p.jpg", 3, 1);
        Activity sendTo = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, pic));
        // Positive accepts the album chooser; the message then names the first folder as the
        // target.
        press(dialog(), DialogAction.POSITIVE);
        assertEquals(app.getString(R.string.msg_import_result, 1, 1, album.getPath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertHidden(album.getPath(), "p.jpg", new File(dir, "p.jpg"));
        assertFalse(inGallery(pic));
        pressResult();
        assertTrue(sendTo.isFinishing());
    }

    @Test
    public void severalSharedPicturesAreHiddenIntoANewAlbum() throws Exception {
        setUpVault(PIN, EMAIL);
        File dir = new File(STORAGE, "DCIM/Camera");
        ArrayList<Uri> pics = new ArrayList<>(Arrays.asList(addPicture(dir, "x.jpg", 7, 1), addPicture(dir, "y.jpg", 7, 2)));
        int albums = DbAdapter.getSingleInstance().getFolderArrays().size();
        ArrayList<Uri> shared = new ArrayList<>(pics);
        // An unresolvable uri is put first; the result of 2 and 2 shows it is left out of both
        // counts.
        shared.add(0, Uri.parse("content://nowhere/1"));
        share(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, shared));
        // Negative on the album chooser leads to the dialog for naming a new album.
        press(dialog(), DialogAction.NEGATIVE);
        ((FloatLabel) dialog().findViewById(R.id.etFolderName)).getEditText().setText("Trip");
        press(dialog(), DialogAction.POSITIVE);
        File trip = new File(ROOT, "Trip");
        assertEquals(albums + 1, DbAdapter.getSingleInstance().getFolderArrays().size());
        assertEquals(app.getString(R.string.msg_import_result, 2, 2, trip.getPath()),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertHidden(trip.getPath(), "x.jpg", new File(dir, "x.jpg"));
        assertHidden(trip.getPath(), "y.jpg", new File(dir, "y.jpg"));
        assertFalse(inGallery(pics.get(0)) || inGallery(pics.get(1)));
    }

    @Test
    public void nothingIsHiddenWithoutSelectionOrOffPrimaryStorage() throws Exception {
        setUpVault(PIN, EMAIL);
        // A folder outside STORAGE, so the picture is not on primary external storage.
        File sd = new File("target/second-sd/DCIM").getAbsoluteFile();
        Uri pic = addPicture(sd, "c.jpg", 5, 1);
        ((MyApplication) app).mLastPause = System.currentTimeMillis();
        PhotoPicker picker = Robolectric.buildActivity(PhotoPicker.class).setup().get();
        idle();
        click(picker.findViewById(R.id.hide));
        // Hide with nothing selected only shows a toast.
        assertEquals(app.getString(R.string.err_no_pic_selected), lastToast());
        click(picker.findViewById(R.id.selectAll));
        click(picker.findViewById(R.id.hide));
        // With the off-storage picture selected, hiding is refused with kitkat_storage_issue.
        assertEquals(app.getString(R.string.kitkat_storage_issue), dialog().getContentView().getText().toString());

        Activity sendTo = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, pic));
        assertEquals(app.getString(R.string.kitkat_storage_issue),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        pressResult();
        assertTrue(sendTo.isFinishing());
        // Neither refusal touched the picture file or its media row.
        assertTrue(new File(sd, "c.jpg").exists());
        assertTrue(inGallery(pic));

        // With every album row deleted, sharing a primary-storage picture and pressing positive
        // finishes SendTo without hiding it.
        for (CFolder f : DbAdapter.getSingleInstance().getFolderArrays()) DbAdapter.getSingleInstance().deleteFolder(f.get_id());
        Uri other = addPicture(new File(STORAGE, "Download"), "d.jpg", 3, 1);
        sendTo = share(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, other));
        press(dialog(), DialogAction.POSITIVE);
        assertTrue(sendTo.isFinishing());
        assertTrue(inGallery(other));
    }

    @Test
    public void albumsKeepOnlyBucketsOfTheAskedMediaTypeOnceNewestFirst() {
        // Camera holds images, Movies videos (type 3), Mixed one of each; Music (type 2) and Docs
        // (type 0) never appear.
        addMedia("/c1", 10, "Camera", 1, 300);
        addMedia("/m1", 20, "Movies", 3, 500);
        addMedia("/x1", 30, "Mixed", 1, 200);
        addMedia("/x2", 30, "Mixed", 3, 600);
        addMedia("/a1", 40, "Music", 2, 900);
        addMedia("/d1", 50, "Docs", 0, 800);
        // Buckets are ordered by their newest matching item: for images Camera (300) beats Mixed
        // (200); for videos Mixed (600) beats Movies (500); for all, Mixed (600), Movies (500),
        // Camera (300), with Mixed listed once.
        assertEquals("[Camera, Mixed]", Arrays.toString(new AlbumsProvider("image").getAlbums(app)));
        assertEquals("[Mixed, Movies]", Arrays.toString(new AlbumsProvider("video").getAlbums(app)));
        assertEquals("[Mixed, Movies, Camera]", Arrays.toString(new AlbumsProvider("all").getAlbums(app)));
        try {
            // Any type other than image, video or all is rejected in the constructor.
            new AlbumsProvider("audio");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
