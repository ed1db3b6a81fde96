/*
 * Drives the album grid screen (PhotoLocker) through its real widgets and checks the results on
 * disk, in the folder database, in toasts and in preferences. Each test first builds a vault with
 * the app's own first setup, which leaves two albums, "Personal" and "Family". It then opens the
 * screen from the intent that setup returns. The helpers find an album cell by its shown name,
 * open its popup menu, and fill and confirm name dialogs. Because AsyncTask work runs inline,
 * draining the main looper is enough to make results visible, except for cover images, which are
 * polled with waitFor.
 */
package com.obbemex.photoLocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.iangclifton.android.floatlabel.FloatLabel;

import database.DbAdapter;
import encryption.PictureEncryption;
import folders.CFolder;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class AlbumsTest extends AppTestBase {
    /**
     * Intent started by the last setup step, reused by each test to open PhotoLocker.
     */
    private Intent main;
    private SharedPreferences sp;

    @Before
    public void vault() {
        // Runs AsyncTask background work on the calling thread, so file and database changes are
        // finished before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = setUpVault(PIN, EMAIL);
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        // A true value keeps the first-start help dialog from showing;
        // firstStartHelpCanBeTurnedOff sets it false to see that dialog.
        sp.edit().putBoolean("PREFS_HELP", true).commit();
    }

    /**
     * setup() takes the activity through create, start and resume; the idle that follows runs work
     * those steps posted, such as grid loading and dialogs.
     */
    private PhotoLocker open(Intent i) {
        PhotoLocker p = Robolectric.buildActivity(PhotoLocker.class, i).setup().get();
        idle();
        return p;
    }

    /**
     * Only looks at child views the grid has currently laid out and matches the album name text
     * exactly; returns null when no cell shows that name, which albumMenuRenamesAndDeletes relies
     * on after a delete.
     */
    private static View cell(Activity a, String name) {
        GridView g = (GridView) a.findViewById(R.id.albumGrid);
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            if (name.equals(((TextView) c.findViewById(R.id.albumName)).getText().toString())) return c;
        }
        return null;
    }

    /**
     * Works on whichever dialog is latest, so it serves both the add dialog and the rename dialog,
     * which share the etFolderName field.
     */
    private static void typeName(String name) {
        ((FloatLabel) dialog().findViewById(R.id.etFolderName)).getEditText().setText(name);
        press(dialog(), DialogAction.POSITIVE);
    }

    /**
     * Finds the floating add button by position, not id: the first child of the last view in the
     * content frame, so a change in layout order breaks it.
     */
    private static View addButton(Activity a) {
        ViewGroup content = (ViewGroup) a.findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /** Picks an entry of the album's popup menu (0 unhide, 1 delete, 2 rename). */
    private static void popupItem(Activity a, String album, int index) {
        click(cell(a, album).findViewById(R.id.button_popup));
        // The popup menu shows in its own window, so the newest window root is searched for its
        // list.
        ArrayList<View> roots = WindowManagerGlobal.getInstance().getWindowViews();
        ListView list = findList(roots.get(roots.size() - 1));
        // A null view is enough here; the list dispatches the click by position.
        list.performItemClick(null, index, 0);
        idle();
    }

    /**
     * Depth-first search that returns the first ListView found, or null if the tree has none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ListView l = findList(((ViewGroup) v).getChildAt(i));
            if (l != null) return l;
        }
        return null;
    }

    /**
     * Reads the resource id Robolectric recorded for the drawable; a bitmap set at runtime carries
     * no placeholder id, which is how the cover test notices the image loader finished.
     */
    private static int resId(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    /**
     * The PIN gate is a DialogFragment tagged "cpd"; its decor view holds the digit buttons that
     * enterPin looks up.
     */
    private static View pinPad(Activity a) {
        return ((DialogFragment) ((PhotoLocker) a).getSupportFragmentManager().findFragmentByTag("cpd"))
                .getDialog().getWindow().getDecorView();
    }

    /**
     * Linear search of the database folders by exact name; null when no row has it.
     */
    private static CFolder row(String name) {
        for (CFolder f : DbAdapter.getSingleInstance().getFolderArrays()) if (f.getName().equals(name)) return f;
        return null;
    }

    @Test
    public void gridShowsNameCountAndNewestCoverDecrypted() throws Exception {
        File personal = new File(ROOT, "Personal");
        hidePicture(personal, "a.jpg");
        File blue = makePicture(new File(STORAGE, "DCIM"), "b.jpg", Color.BLUE);
        new PictureEncryption(app).processPicture(personal.getPath(), blue.getPath());
        // Gives a.jpg's thumbnail an old modification time (1000 ms after the epoch), so the blue
        // b.jpg hidden after it counts as the newest and must become the cover.
        new File(personal, ".thumbs/a.jpg.pl").setLastModified(1000);
        PhotoLocker p = open(main);
        View c = cell(p, "Personal");
        assertEquals("2", ((TextView) c.findViewById(R.id.albumCount)).getText().toString());
        ImageView cover = (ImageView) c.findViewById(R.id.r2);
        // Cover images are decoded on other threads, so this polls until the placeholder is
        // replaced.
        waitFor(() -> resId(cover) != R.drawable.ic_place_holder);
        Bitmap b = ((BitmapDrawable) cover.getDrawable()).getBitmap();
        // A centre pixel that is strongly blue and barely red proves the cover is the decrypted
        // blue picture, not the red a.jpg and not undecoded bytes.
        int px = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        assertTrue(Color.blue(px) > 200 && Color.red(px) < 60);
        View empty = cell(p, "Family");
        assertEquals("0", ((TextView) empty.findViewById(R.id.albumCount)).getText().toString());
        assertEquals(R.drawable.ic_photo_empty, resId((ImageView) empty.findViewById(R.id.r2)));
    }

    @Test
    public void floatingButtonAddsAlbum() {
        PhotoLocker p = open(main);
        click(addButton(p));
        typeName("Trips");
        File dir = new File(ROOT, "Trips");
        assertTrue(new File(dir, ".thumbs").isDirectory());
        // The new album gets a folder with a .thumbs subfolder and a database row whose path is
        // that folder.
        assertEquals(dir.getPath(), row("Trips").getPath());
        // The grid refreshes from posted work, so the looper is drained before looking for the new
        // cell.
        idle();
        assertEquals("0", ((TextView) cell(p, "Trips").findViewById(R.id.albumCount)).getText().toString());
    }

    @Test
    public void blankAndExistingNamesRefused() {
        PhotoLocker p = open(main);
        click(addButton(p));
        // A name of spaces only counts as empty.
        typeName("   ");
        assertEquals(app.getString(R.string.err_folder_empty), lastToast());
        click(addButton(p));
        typeName("Family");
        assertEquals(app.getString(R.string.err_folder_exists), lastToast());
        // Neither refused name added a row; the two setup albums remain.
        assertEquals(2, DbAdapter.getSingleInstance().getFolderArrays().size());
        // Index 2 of the popup is rename; renaming onto an existing name is refused the same way,
        // and the album keeps its folder and row.
        popupItem(p, "Personal", 2);
        typeName("Family");
        assertEquals(app.getString(R.string.err_folder_exists), lastToast());
        assertTrue(new File(ROOT, "Personal").isDirectory());
        assertNotNull(row("Personal"));
    }

    @Test
    public void albumMenuRenamesAndDeletes() throws Exception {
        hidePicture(new File(ROOT, "Personal"), "a.jpg");
        PhotoLocker p = open(main);
        popupItem(p, "Personal", 2);
        // The rename dialog opens filled with the current name, which typeName then replaces.
        assertEquals("Personal", ((FloatLabel) dialog().findViewById(R.id.etFolderName)).getEditText().getText().toString());
        typeName("Trips");
        File trips = new File(ROOT, "Trips");
        // Renaming moves the folder with its encrypted files and updates the row's path; no row or
        // folder keeps the old name.
        assertTrue(new File(trips, "a.jpg.pl").isFile());
        assertFalse(new File(ROOT, "Personal").exists());
        assertEquals(trips.getPath(), row("Trips").getPath());
        assertNull(row("Personal"));
        // Index 1 is delete; the confirm removes the folder and its row, and the result message is
        // formatted with 1 and 1 for the single hidden picture.
        popupItem(p, "Trips", 1);
        press(dialog(), DialogAction.POSITIVE);
        assertFalse(trips.exists());
        assertNull(row("Trips"));
        assertEquals(app.getString(R.string.msg_deleted_result, 1, 1), dialog().getContentView().getText().toString());
        assertNull(cell(p, "Trips"));
    }

    @Test
    public void unhideAllToChosenFolderSavedAsDefault() throws Exception {
        File personal = new File(ROOT, "Personal");
        hidePicture(personal, "a.jpg");
        File out = new File(STORAGE, "Out");
        out.mkdirs();
        PhotoLocker p = open(main);
        popupItem(p, "Personal", 0);
        MaterialDialog options = dialog();
        click(options.findViewById(R.id.selectFolder));
        MaterialDialog picker = dialog();
        // The folder picker opens at the external storage root and shows its path as the title.
        assertEquals(STORAGE.getPath(), picker.getTitleView().getText().toString());
        ListView rows = picker.getListView();
        int i = 0;
        while (!"Out".equals(rows.getAdapter().getItem(i).toString())) i++;
        rows.performItemClick(null, i, 0);
        press(picker, DialogAction.POSITIVE);
        // After the picker closes, the options dialog shows the chosen path on its selectFolder
        // view.
        assertEquals(out.getPath(), ((TextView) options.findViewById(R.id.selectFolder)).getText().toString());
        ((CheckBox) options.findViewById(R.id.cbMakeDefault)).setChecked(true);
        press(options, DialogAction.POSITIVE);
        // The exported file must decode as a JPEG 64 pixels wide, the size makePicture writes, so
        // it holds the decrypted picture rather than encrypted bytes.
        byte[] jpg = java.nio.file.Files.readAllBytes(new File(out, "a.jpg").toPath());
        Bitmap b = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
        assertEquals(64, b.getWidth());
        // Unhiding removes both the encrypted picture and its thumbnail from the album.
        assertFalse(new File(personal, "a.jpg.pl").exists());
        assertFalse(new File(personal, ".thumbs/a.jpg.pl").exists());
        // The checked cbMakeDefault box stores the chosen folder under mDefaultLocation.
        assertEquals(out.getPath(), sp.getString("mDefaultLocation", null));
        assertEquals(app.getString(R.string.msg_exported_result, 1, 1, out.getPath()),
                dialog().getContentView().getText().toString());
    }

    @Test
    public void folderLockOpensWithoutPinAndAsksItForAnAlbum() {
        // With mLockFolder on, LoginScreen starts PhotoLocker directly, without asking for the
        // PIN.
        sp.edit().putBoolean("mLockFolder", true).commit();
        Activity login = Robolectric.buildActivity(LoginScreen.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(PhotoLocker.class.getName(), next.getComponent().getClassName());
        PhotoLocker p = open(next);
        View c = cell(p, "Personal");
        // Locked albums show a lock icon instead of a decrypted cover.
        assertEquals(R.drawable.ic_locked_album, resId((ImageView) c.findViewById(R.id.r2)));
        GridView g = (GridView) p.findViewById(R.id.albumGrid);
        g.performItemClick(c, g.indexOfChild(c), 0);
        idle();
        // Tapping a locked album starts nothing until the PIN pad accepts the PIN; it then opens
        // AlbumContents with the album folder as "path".
        assertNull(shadowOf(p).getNextStartedActivity());
        enterPin(pinPad(p), PIN);
        Intent album = shadowOf(p).getNextStartedActivity();
        assertEquals(AlbumContents.class.getName(), album.getComponent().getClassName());
        assertEquals(new File(ROOT, "Personal").getPath(), album.getStringExtra("path"));
    }

    @Test
    public void folderLockGateRefusesWrongPinAndGuardsMenuAddAndSettings() {
        sp.edit().putBoolean("mLockFolder", true).commit();
        PhotoLocker p = open(main);
        click(cell(p, "Family").findViewById(R.id.button_popup));
        // With the lock on, the popup button brings up the PIN pad instead of the menu.
        assertNotNull(pinPad(p));
        click(addButton(p));
        // A tap on add while the pad is up opens no add dialog; after the correct PIN it is the
        // add request that is carried out.
        assertNull(p.getSupportFragmentManager().findFragmentByTag("TAG_ALBUM_ADD"));
        enterPin(pinPad(p), PIN);
        assertNotNull(p.getSupportFragmentManager().findFragmentByTag("TAG_ALBUM_ADD"));
        shadowOf(p).clickMenuItem(R.id.setting);
        idle();
        // A wrong PIN shows a toast, starts nothing and leaves the pad showing, so a second try is
        // possible.
        enterPin(pinPad(p), "9999");
        assertEquals(app.getString(R.string.err_wrong_password), lastToast());
        assertNull(shadowOf(p).getNextStartedActivity());
        assertTrue(((DialogFragment) p.getSupportFragmentManager().findFragmentByTag("cpd")).getDialog().isShowing());
        enterPin(pinPad(p), PIN);
        assertEquals(Settings.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void optionsMenuOpensSettingsHelpTopicsAndStorePage() {
        PhotoLocker p = open(main);
        shadowOf(p).clickMenuItem(R.id.setting);
        idle();
        assertEquals(Settings.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        shadowOf(p).clickMenuItem(R.id.help);
        idle();
        ListView topics = dialog().getListView();
        // Help lists two topics; position 1 opens the stealth mode how-to.
        assertEquals(2, topics.getAdapter().getCount());
        topics.performItemClick(null, 1, 0);
        assertEquals(app.getString(R.string.how_to_stealth_mode), dialog().getTitleView().getText().toString());
        shadowOf(p).clickMenuItem(R.id.upgrade);
        assertEquals(app.getString(R.string.photo_locker_pro), dialog().getTitleView().getText().toString());
        // The upgrade dialog's positive button sends an ACTION_VIEW intent to
        // Constants.MARKET_URI.
        press(dialog(), DialogAction.POSITIVE);
        Intent store = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Constants.MARKET_URI, store.getDataString());
    }

    @Test
    public void firstStartHelpCanBeTurnedOff() {
        sp.edit().putBoolean("PREFS_HELP", false).commit();
        open(main);
        MaterialDialog help = dialog();
        assertEquals(app.getString(R.string.how_to_hide), help.getTitleView().getText().toString());
        ViewGroup box = (ViewGroup) help.getCustomView();
        ((CheckBox) box.getChildAt(box.getChildCount() - 1)).setChecked(true);
        press(help, DialogAction.POSITIVE);
        assertTrue(sp.getBoolean("PREFS_HELP", false));
        open(main);
        // Reopening the screen shows no new dialog, so the latest dialog is still the help one
        // dismissed above.
        assertSame(help, dialog());
    }
}
