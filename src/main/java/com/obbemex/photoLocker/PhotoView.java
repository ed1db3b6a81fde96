/*
 * Shows the pictures of one album folder full screen. onCreate reads the album path, start index
 * and slideshow flag from the launching intent, lists the folder newest first and gives the
 * resulting ImageItem list to a paged adapter. The bar buttons act on the item at the pager's
 * current index: delete, move, unhide, share, rotate and info. Each change alters or removes an
 * item in the images list and then calls refresh(), which notifies the adapter, updates the
 * "n/count" label and sets RESULT_OK for the caller. Rotation runs in an AsyncTask owned by a
 * retained headless fragment, and a background thread drives the slideshow by posting page changes
 * to the main-thread handler. onPause records the pause time in the application object, and
 * onResume sends the user to the login screen after more than five seconds away, except when
 * returning from the share chooser.
 */
package com.obbemex.photoLocker;

import adapter.ImagePagerAdapter;

import albums.ImageItem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obbemex.houseads2.library.store.StoreManager;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import encryption.PictureEncryption;

import folders.CFolder;

import fragments.FolderAddDialog;
import fragments.FolderOptionDialog;
import fragments.InfoDialog;
import fragments.PhotoFragment;
import fragments.SystemFolderSelectDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import library.FileUtils;
import library.ToastUtils;

import ui.MyViewPager;

import util.DialogHelper;
import util.PreferenceHelper;
import util.Utils;

public class PhotoView extends MyFragmentActivity {

    /**
     * Read and written only in onPause, to add up viewing time in LITE builds.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * The rotation progress dialog most recently built by getProgressDialog; onPause dismisses it
     * if it is showing.
     */
    private ProgressDialog pd;
    private LinearLayout bottomBar, topBar;

    /**
     * Marks the share chooser launch, so onActivityResult can recognise its return and schedule
     * deletion of the decrypted copy.
     */
    private static final int REQUEST_CODE = 223;
    /**
     * These tags let removeFragment and move find an earlier dialog instance by tag and remove it
     * before a new one is shown.
     */
    private static final String FOLDER_ADD_TAG = "FOLDER_ADD_TAG";
    private static final String SYSTEM_FOLDER_TAG = "SYSTEM_FOLDER_TAG";
    private static final String FOLDER_OPTIONS_TAG = "FOLDER_OPTIONS_TAG";
    private ImageButton mLeft, mRight, mPlay, mAbout, mDelete, mUnhide, mShare, mRotate, mMove;
    private TextView mProgress;
    /**
     * Non-null exactly while a slideshow counts as running; startSlideshow and stopSlideshow
     * toggle on this reference.
     */
    private SlideShowThread sst;
    private ActionBar actionbar;
    /**
     * The list handed to the ImagePagerAdapter; actions remove items from it and then call
     * refresh() so the adapter is notified.
     */
    private ArrayList<ImageItem> images;
    private RetainedFragment mWorkFragment;

    /**
     * Start index taken from the intent, or -1 when the extra is absent.
     */
    private int position;
    private String albumPath;
    /**
     * Set by share() and read later by the delayed delete posted in onActivityResult.
     */
    private String decryptedPath;

    private ImageLoader im;
    private MyViewPager pager;

    private boolean isSlideShow = false;
    /**
     * Set just before the share chooser opens, so the next onResume skips the login check once.
     */
    private boolean isSharingIntent = false;

    /**
     * The default of 3 is replaced in onCreate by the stored setting multiplied by
     * Common.MILI_SECOND, and the result is passed to Thread.sleep as milliseconds.
     */
    private int mSlideShowDelay = 3;
    /**
     * Set on each resume; onPause subtracts it from the current time to get how long the screen
     * was visible.
     */
    private long mStartTime;

    private final String INFO_TAG = "INFO_DIALOG";
    private PictureEncryption picEnc;
    private PreferenceHelper ph;

    /**
     * Created during activity construction on the main thread, so posted runnables (slideshow page
     * changes, bar hiding, file deletion) run on the UI thread.
     */
    private Handler handler = new Handler();

    /**
     * Closes the viewer when the logout broadcast arrives; registered in onCreate and unregistered
     * in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("onReceive", "Logout in progress");
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root view is inflated first and kept so TypefaceHelper can apply the font to the
        // whole tree.
        View view = getLayoutInflater().inflate(R.layout.photo_view, null);
        setContentView(view);

        TypefaceHelper.typeface(view);

        actionbar = getSupportActionBar();
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowTitleEnabled(false);
        // The action bar stays hidden; the layout's own top and bottom panels act as the controls.
        actionbar.hide();

        picEnc = new PictureEncryption(this);

        Intent intent = getIntent();
        if (intent != null) {
            albumPath = intent.getStringExtra("INTENT_ALBUM_PATH");
            position = intent.getIntExtra("INTENT_SELECTED_ITEM", -1);
            isSlideShow = intent.getBooleanExtra("INTENT_SLIDE_SHOW", false);
        }

        // With an empty path the list stays empty; with the default position of -1 the label then
        // reads "0/0".
        if (albumPath.length() > 0) {
            File[] files = FileUtils.listFiles(albumPath);
            // The selected index from the intent is applied to this newest-first order.
            sortFiles(files);
            images = PhotoFragment.convertFilesToImageItemsWithThumbs(albumPath, files);
        } else {
            images = new ArrayList<ImageItem>();
        }

        im = ImageLoader.getInstance(this);
        ph = new PreferenceHelper(this);

        // The setting is stored as a string; with the default "3" the delay becomes 3 *
        // Common.MILI_SECOND.
        mSlideShowDelay = ph.getStringInInt("mSlideDelay", "3") * Common.MILI_SECOND;
        pager = (MyViewPager) findViewById(R.id.pager);
        // Keeps only one neighbouring page on each side loaded besides the visible one.
        pager.setOffscreenPageLimit(1);
        pager.setAdapter(new ImagePagerAdapter(this,
                getLayoutInflater(), images, im));
        pager.setCurrentItem(position);
        // The listener is attached after the initial setCurrentItem, so that first positioning
        // does not reach it; the label is set explicitly below instead.
        pager.setOnPageChangeListener(mOnPageChangeListener);

        bottomBar = (LinearLayout) findViewById(R.id.bottomPanel);
        topBar = (LinearLayout) findViewById(R.id.topPanel);

        mLeft = (ImageButton) findViewById(R.id.left);
        mRight = (ImageButton) findViewById(R.id.right);
        mPlay = (ImageButton) findViewById(R.id.play);
        mAbout = (ImageButton) findViewById(R.id.about);
        mDelete = (ImageButton) findViewById(R.id.delete);
        mUnhide = (ImageButton) findViewById(R.id.unhide);
        mShare = (ImageButton) findViewById(R.id.share);
        mRotate = (ImageButton) findViewById(R.id.rotate);
        mMove = (ImageButton) findViewById(R.id.move);

        mProgress = (TextView) findViewById(R.id.progress);


        // The label is one-based: index 0 in a list of 12 shows "1/12".
        updateProgress(position + 1, images.size());

        // All nine buttons share one listener that dispatches on the view id.
        registerListener(new View[]{
                mLeft, mRight, mPlay, mAbout,
                mDelete, mUnhide, mShare, mRotate,
                mMove
        }, mOnClickListener);

        if (isSlideShow) {
            startSlideshow();

            // hide the bars while the slideshow runs
            handler.post(removeBarRunnable);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.package.ACTION_LOGOUT");
        registerReceiver(receiver, intentFilter);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        FragmentManager fm = getSupportFragmentManager();
        // A fragment found under "work" already exists, for example after the activity was
        // recreated.
        mWorkFragment = (RetainedFragment) fm.findFragmentByTag("work");

        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mWorkFragment == null) {
            mWorkFragment = new RetainedFragment();
            // Added with no view; the commit is asynchronous, so the fragment's lifecycle
            // callbacks run later.
            fm.beginTransaction().add(mWorkFragment, "work").commit();
        }
    }

    /**
     * Removes each of the four tagged dialogs that is present, each in its own transaction.
     */
    public void removeFragment() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(INFO_TAG);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }

        f = fm.findFragmentByTag(FOLDER_ADD_TAG);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }

        f = fm.findFragmentByTag(SYSTEM_FOLDER_TAG);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }

        f = fm.findFragmentByTag(FOLDER_OPTIONS_TAG);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
    }

    /**
     * Sorts in place by descending lastModified, so the newest file comes first; a null array is
     * left alone. Example: times 100, 300, 200 become 300, 200, 100. The comparator compares the
     * long values directly and returns -1, 1 or 0, instead of narrowing their difference to an
     * int.
     */
    public void sortFiles(File[] files) {
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {

                @Override
                public int compare(File f1, File f2) {
                    return (f1.lastModified() > f2.lastModified()) ? -1
                            : (f1.lastModified() < f2.lastModified()) ? 1 : 0;
                }

            });
        }
    }

    private void registerListener(View[] views, View.OnClickListener onClick) {
        for (View v : views) {
            v.setOnClickListener(onClick);
        }
    }


    private ViewPager.OnPageChangeListener mOnPageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            updateProgress();

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    /**
     * RESULT_OK tells the launching activity that the album's contents changed; refresh() sets it
     * after every change.
     */
    private void markAsDirty() {
        setResult(Activity.RESULT_OK);
    }

    /**
     * Every action except play stops a running slideshow first; rotate stops it just after
     * starting the rotation, and play toggles it.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.left:
                    stopSlideshow();
                    prevPicture();
                    break;
                case R.id.right:
                    stopSlideshow();
                    nextPicture();
                    break;

                case R.id.play:
                    startSlideshow();
                    break;

                case R.id.unhide:
                    stopSlideshow();
                    unhide();
                    break;

                case R.id.delete:
                    stopSlideshow();
                    // The file is deleted only when the confirmation dialog reports a positive
                    // status.
                    DialogHelper.promptQuestionDialog(PhotoView.this,
                            R.string.delete_confirmation, R.string.delete_confirmation_ask,
                            R.string.cancel, R.string.delete, new DialogHelper.OnDialogStatusChange() {

                                @Override
                                public void onStatusChange(boolean status) {
                                    if (status) {
                                        delete();
                                    }
                                }
                            });
                    break;
                case R.id.move:
                    stopSlideshow();
                    move();
                    break;
                case R.id.share:
                    stopSlideshow();
                    // Exceptions from decryption or sending are logged and swallowed, so a failed
                    // share leaves the viewer open with no message.
                    try {
                        share();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.rotate:
                    rotate();
                    stopSlideshow();
                    break;

                case R.id.about:
                    stopSlideshow();
                    info();
                    break;
            }
        }
    };

    /**
     * Hands the current item to the retained fragment, so the rotation task outlives a
     * configuration change.
     */
    private void rotate() {
        int currItem = pager.getCurrentItem();
        ImageItem item = null;

        // With an empty list, get(0) throws IndexOutOfBoundsException; it is logged and item stays
        // null, so nothing happens. move, info, share, unhide and delete use the same pattern.
        try {
            item = images.get(currItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            mWorkFragment.start(item);
        }
    }

    private void move() {
        int currItem = pager.getCurrentItem();
        ImageItem item = null;

        try {
            item = images.get(currItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            move(item);
        }
    }

    /**
     * Opens the system folder picker for one item, after removing any earlier picker still
     * registered under its tag.
     */
    private void move(final ImageItem item) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(SYSTEM_FOLDER_TAG);
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }

        SystemFolderSelectDialog fsd = new SystemFolderSelectDialog(0L, getString(R.string.move_to));
        fsd.setFolderListener(new SystemFolderSelectDialog.onSetFolderListener() {

            @Override
            public void setFolder(CFolder folder) {
                if (folder != null) {
                    // Choosing the album the item already lives in is refused with a toast, as is
                    // a null folder.
                    if (!folder.getPath().equals(albumPath)) {
                        item.moveFileTo(folder.getPath());
                        // The moved item leaves this album's list, and refresh() updates the pager
                        // and the count.
                        images.remove(item);

                        refresh();
                    } else {
                        ToastUtils.show(PhotoView.this, R.string.msg_selected_folder_same);
                    }
                } else {
                    ToastUtils.show(PhotoView.this, R.string.msg_selected_folder_empty);
                }
            }

            @Override
            public void createFolder() {
                Fragment f = getSupportFragmentManager().findFragmentByTag(FOLDER_ADD_TAG);
                if (f != null) {
                    getSupportFragmentManager().beginTransaction().remove(f).commit();
                }

                FolderAddDialog fad = new FolderAddDialog();
                fad.setOnFinishListener(new FolderAddDialog.onFinish() {

                    @Override
                    public void onFinishFolderName(String folderName) {

                    }

                    @Override
                    public void onFinishCalled() {

                    }

                    // Of the four callbacks, only this overload acts: a newly created folder's
                    // path receives the item; the others do nothing.
                    @Override
                    public void onFinishCalled(String folderPath) {
                        if (folderPath != null) {
                            item.moveFileTo(folderPath);
                            images.remove(item);
                            refresh();
                        }
                    }

                    @Override
                    public void onFinishCalled(String folderPath, long id) {

                    }
                });
                fad.show(getSupportFragmentManager(), FOLDER_ADD_TAG);
            }

            @Override
            public void onCancel() {

            }
        });
        fsd.show(getSupportFragmentManager(), SYSTEM_FOLDER_TAG);
    }

    /**
     * Shows name, file size and date from the stored file on disk, and pixel dimensions taken from
     * its decrypted bytes.
     */
    private void info() {
        int currItem = pager.getCurrentItem();
        ImageItem item = null;

        try {
            item = images.get(currItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            File f = new File(item.getPath());
            String fileName = FileUtils.getFileNameWithoutExt(f.getName());
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and
            // allocates no bitmap.
            opts.inJustDecodeBounds = true;
            byte[] bytes = null;

            try {
                bytes = picEnc.getDecryptedBitmapBytes(f.getPath());
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Both dimensions stay 0 when decryption fails, so the dialog shows "0 X 0".
            int width = 0;
            int height = 0;

            if (bytes != null) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);

                width = opts.outWidth;
                height = opts.outHeight;
            }

            // For example, a 1920 by 1080 picture gives "1920 X 1080".
            String size = width + " X " + height;
            InfoDialog infoDialog = new InfoDialog(fileName,
                    Formatter.formatFileSize(this, f.length()),
                    new SimpleDateFormat("dd/MMM/yyyy hh:mm").format(
                            new Date(f.lastModified())
                    ),
                    size
            );

            infoDialog.show(getSupportFragmentManager(), INFO_TAG);
        }
    }

    /**
     * Hides both bars, but checks only the bottom bar's visibility.
     */
    private Runnable removeBarRunnable = new Runnable() {

        @Override
        public void run() {
            if (bottomBar.getVisibility() == View.VISIBLE) {
                bottomBar.setVisibility(View.GONE);
                topBar.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Decrypts the current picture into the external DCIM folder and offers that copy through a
     * send chooser as a file URI.
     */
    private void share() throws ResultErrorException {
        int currItem = pager.getCurrentItem();
        ImageItem item = null;

        try {
            item = images.get(currItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            // Cleared first so that, if decryption returns null, a path from an earlier share is
            // not reused.
            decryptedPath = null;
            decryptedPath = picEnc.decryptPictureToFolder(
                    new StringBuilder().append(Environment.getExternalStorageDirectory())
                            .append("/")
                            .append(Environment.DIRECTORY_DCIM)
                            .toString(),
                    item.getPath()
            );


            if (decryptedPath != null) {
                File f = new File(decryptedPath);
                if (f.exists()) {
                    // Set before leaving, so returning from the chooser does not trigger the login
                    // check in onResume.
                    isSharingIntent = true;

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");
                    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                    startActivityForResult(Intent.createChooser(share, getString(R.string.share_by)), REQUEST_CODE);
                }
            }
        }
    }

    /**
     * For the share request, deletes the decrypted copy 2000 ms later whatever the result code
     * was; the runnable reads decryptedPath when it runs, not when it is posted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE:
                if (decryptedPath != null) {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            File f = new File(decryptedPath);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                    }, 2000);
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Asks for a destination folder; the decryption itself happens in unhide(item, path) once a
     * writable folder is chosen.
     */
    private void unhide() {
        int currItem = pager.getCurrentItem();
        ImageItem item = null;

        try {
            item = images.get(currItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            folderSelect(item);
        }
    }

    /**
     * Only when decryptPicture returns true is the item dropped from the list and the toast shown;
     * a false result changes nothing.
     */
    private void unhide(ImageItem item, String outputPath) {
        if (picEnc.decryptPicture(outputPath, item.getPath())) {
            images.remove(item);
            refresh();

            ToastUtils.show(this, getString(R.string.msg_file_exported_to, outputPath));

            // to register file in MediaGallery so it is visible immediately
            Utils.Media.scanMediaBroadcast(PhotoView.this, outputPath);
        }
    }

    private void folderSelect(final ImageItem item) {
        FolderOptionDialog fd = new FolderOptionDialog();
        fd.setDialogListener(new FolderOptionDialog.DialogListener() {

            @Override
            public void onPositiveButtonClick(String path, boolean check) {
                // Writability is checked before anything is saved; with check set, the path is
                // also stored under "mDefaultLocation".
                if (FileUtils.checkIfFolderWritable(path)) {
                    if (check) {
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(PhotoView.this);
                        sp.edit().putString("mDefaultLocation", path).commit();
                    }
                    unhide(item, path);
                } else {
                    ToastUtils.show(PhotoView.this, R.string.err_folder_not_writable);
                }
            }
        });
        fd.show(getSupportFragmentManager(), FOLDER_OPTIONS_TAG);
    }

    /**
     * Needs writable storage; the picture and its thumbnail are deleted if they exist, and the
     * item then leaves the list.
     */
    private void delete() {
        int currItem = pager.getCurrentItem();
        ImageItem item = null;

        try {
            item = images.get(currItem);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (item != null) {
            if (FileUtils.isWritable()) {
                File file = new File(item.getPath());
                if (file.exists()) {
                    file.delete();
                }

                File thumbFile = new File(item.getThumbPath());
                if (thumbFile.exists()) {
                    thumbFile.delete();
                }

                images.remove(item);
                refresh();

                ToastUtils.show(this, R.string.msg_file_deleted);
            } else {
                ToastUtils.show(this, R.string.msg_storage_not_mounted);
            }
        }
    }

    /**
     * runOnUiThread runs the notification at once when already on the UI thread, so updateProgress
     * below reads the updated adapter count.
     */
    private void refresh() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                pager.getAdapter().notifyDataSetChanged();
            }
        });

        markAsDirty();
        updateProgress();
    }

    /**
     * Uses the pager's current index and the adapter count: index 2 of 7 items shows "3/7".
     */
    private void updateProgress() {
        updateProgress(pager.getCurrentItem() + 1, pager.getAdapter().getCount());
    }

    private void updateProgress(int progress, int count) {
        mProgress.setText(new StringBuilder()
                .append(progress)
                .append("/")
                .append(count)
                .toString());
    }

    /**
     * Moves back one page without animation; at index 0 the decrement gives -1 and the pager stays
     * put.
     */
    private void prevPicture() {
        int curPos = pager.getCurrentItem();
        if (--curPos >= 0 && curPos != pager.getAdapter().getCount()) {
            pager.setCurrentItem(curPos, false);
        }
    }

    /**
     * Moves forward one page without animation; from the last index the increment equals the
     * count, so it stops there instead of wrapping.
     */
    private void nextPicture() {
        int curPos = pager.getCurrentItem();
        if (++curPos >= 0 && curPos != pager.getAdapter().getCount()) {
            pager.setCurrentItem(curPos, false);
        }
    }

    /**
     * A second call stops the slideshow, so the play button acts as a toggle and its icon shows
     * the state. synchronized keeps the check-and-set of sst from interleaving with stopSlideshow.
     */
    public synchronized void startSlideshow() {
        if (sst == null) {
            sst = new SlideShowThread();
            sst.isRunning = true;
            sst.start();

            mPlay.setImageResource(R.drawable.ic_stop);
            ToastUtils.show(this, R.string.start_slide_show);
        } else {
            stopSlideshow();
        }
    }

    /**
     * Only clears the thread's flag; the thread exits after its current sleep without being
     * interrupted. A new thread may start meanwhile, because the old one checks its own flag.
     */
    public synchronized void stopSlideshow() {
        if (sst != null) {
            sst.isRunning = false;

            mPlay.setImageResource(R.drawable.ic_play);
            sst = null;
            ToastUtils.show(this, R.string.stop_slide_show);
        }
    }

    /**
     * Each loop sleeps for the delay, then takes the page after the current one, wrapping to 0
     * past the end, and posts the change to the UI handler. Example: with 4 pages and current
     * index 3, the next index is 0.
     */
    class SlideShowThread extends Thread {

        int currPage = 0;
        /**
         * volatile so the main thread's write of false is seen by the loop.
         */
        volatile boolean isRunning = false;

        @Override
        public void run() {
            super.run();

            while (isRunning) {
                try {
                    Thread.sleep(mSlideShowDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Checked again after the sleep so that a stop during the sleep does not advance
                // one more page.
                if (!isRunning) break;
                currPage = pager.getCurrentItem();
                currPage++;
                if (currPage >= pager.getAdapter().getCount()) {
                    currPage = 0;
                }

                // Page changes must run on the UI thread; the posted runnable reads currPage when
                // it runs.
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        pager.setCurrentItem(currPage, false);
                    }
                });
            }
        }
    }

    /**
     * When the bars are hidden it shows them and restarts a 5000 ms auto-hide, removing any
     * pending hide first; when they are visible it hides them at once.
     */
    public void toggle() {
        if (bottomBar.getVisibility() == View.GONE) {
            bottomBar.setVisibility(View.VISIBLE);
            topBar.setVisibility(View.VISIBLE);

            handler.removeCallbacks(removeBarRunnable);
            handler.postDelayed(removeBarRunnable, 5000);
        } else {
            bottomBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        if (im != null) {
            im.stop();
        }

        // Clears the flag so the slideshow thread leaves its loop after the activity is gone.
        if (sst != null) {
            stopSlideshow();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The flag is consumed once, so only the return from the chooser skips the check.
        if (isSharingIntent) {
            isSharingIntent = false;
        } else {
            MyApplication app = (MyApplication) getApplication();
            // More than 5000 ms since the last recorded pause sends the user to the login screen
            // and closes this viewer.
            if (System.currentTimeMillis() - app.mLastPause > 5000L) {
                LoginControl.startLoginScreen(this);

                finish();
            }
        }

        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onPause() {
        super.onPause();

        ((MyApplication) getApplication()).mLastPause = System.currentTimeMillis();

        // In LITE builds, visible time is added to "elapsed_time": a recorded 60000 plus 15000
        // visible gives 75000.
        if (Constants.VER == StoreManager.VERSION.LITE) {
            long elapsedTime = System.currentTimeMillis() - mStartTime;
            long recordedElapsedTime = mSharedPreferences.getLong("elapsed_time", 0l);

            Log.d("ElapsedTime", "Elapsed Time: " + elapsedTime);
            Log.d("ElapsedTime", "Recorded Elapsed Time: " + recordedElapsedTime);
            Log.d("ElapsedTime", "Total Elapsed Time: " + (recordedElapsedTime + elapsedTime));

            mSharedPreferences.edit().putLong("elapsed_time", recordedElapsedTime + elapsedTime).commit();
        }

        // The rotation dialog is dismissed when the activity pauses; a recreated activity gets a
        // new one from the retained fragment.
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Builds a new non-cancelable, indeterminate dialog on each call and keeps it in pd so onPause
     * can dismiss it.
     */
    private ProgressDialog getProgressDialog() {
        pd = new ProgressDialog(this);
        pd.setTitle(R.string.processing);
        pd.setMessage(getString(R.string.rotating_picture));
        pd.setCancelable(false);
        pd.setIndeterminate(true);

        return pd;
    }

    /**
     * setRetainInstance keeps this instance and its RotateTask when the activity is recreated.
     * onActivityCreated then builds a new encryption helper and dialog for the new activity, and
     * onDetach unhooks the old dialog.
     */
    public static class RetainedFragment extends Fragment {
        int mPosition;
        ProgressDialog pd;
        boolean mReady = false;
        boolean mQuiting = false;

        private RotateTask myTask;
        private PictureEncryption picEnc;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            setRetainInstance(true);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // start() uses these objects, so it must only be called after onActivityCreated has
            // run.
            picEnc = new PictureEncryption(getActivity());
            pd = ((PhotoView) getActivity()).getProgressDialog();

            // de facto, we are reunited with a task that is
            // already running. Let's update the UI!
            if (myTask != null && myTask.getStatus() == AsyncTask.Status.RUNNING) {
                myTask.setProgressDialog(pd);
                pd.show();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onDetach() {
            // Stops the task from showing or dismissing a dialog that belongs to the activity
            // being torn down.
            if (myTask != null) {
                myTask.setProgressDialog(null);
            }

            super.onDetach();
        }

        /**
         * Creates a new task on each call and replaces the reference to any earlier one.
         */
        public void start(ImageItem item) {
            myTask = new RotateTask(getActivity(), item, picEnc);
            myTask.setProgressDialog(pd);
            myTask.execute();
        }


        public class RotateTask extends AsyncTask<Void, Void, Boolean> {
            private ImageItem image;
            private Context context;
            private ProgressDialog mPd;
            private PictureEncryption picEnc;

            public RotateTask(Context context, ImageItem image, PictureEncryption picEnc) {
                this.image = image;
                this.context = context;
                this.picEnc = picEnc;
            }

            /**
             * The dialog may be null; onPreExecute and onPostExecute skip it then.
             */
            public void setProgressDialog(ProgressDialog pd) {
                mPd = pd;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                if (mPd != null) {
                    mPd.show();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                if (mPd != null) {
                    mPd.dismiss();
                }

                // getActivity() is null while the fragment is detached; the result is then dropped
                // without a toast or refresh.
                if (getActivity() != null) {
                    if (!result) {
                        ToastUtils.show(getActivity(), R.string.err_rotate_fail);
                    } else {
                        ((PhotoView) getActivity()).refresh();
                    }
                }
            }

            /**
             * Rotates the picture by 90 degrees, then removes the loader's in-memory entry for the
             * file's name so the rotated picture is loaded again. Any Exception or
             * OutOfMemoryError gives false, which onPostExecute reports as a rotate failure.
             */
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    image.rotate(90, picEnc, context);
                    ImageLoader.getInstance(context).clearMemoryCache(new File(image.getPath()).getName());
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }
        }
    }
}
