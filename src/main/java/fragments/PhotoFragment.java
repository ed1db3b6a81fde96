/*
 * Shows the pictures of one album folder in a grid and lets the user view them, play a slide show,
 * select them, export (unhide) them, move them and delete them, or add new ones from a picker or
 * the camera. The lifecycle order matters: onCreate restores the album path, onCreateView inflates
 * the layout and wires the views in setup, and onActivityCreated then finds or adds two retained
 * fragments, loads the item list and attaches the adapter. The "work" fragment keeps the ImageItem
 * list across activity recreation, and the "work2" fragment owns the export, move and delete
 * AsyncTasks and rebinds their progress dialog. Selection lives in each ImageItem's checked flag,
 * which the action mode and the bottom bar buttons read, and refresh() reloads the folder listing
 * after any change.
 */
package fragments;

import adapter.PhotoAdapter;

import albums.ImageItem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import bolts.Continuation;
import bolts.Task;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.obbemex.houseads2.library.store.StoreManager;
import com.obbemex.photoLocker.AlbumContents;
import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.Constants;
import com.obbemex.photoLocker.MyFragment;
import com.obbemex.photoLocker.PhotoPicker;
import com.obbemex.photoLocker.PhotoView;
import com.obbemex.photoLocker.R;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import encryption.PictureEncryption;

import folders.CFolder;

import it.sephiroth.android.library.floatingmenu.FloatingActionItem;
import it.sephiroth.android.library.floatingmenu.FloatingActionMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.Callable;

import library.AdsHelper;
import library.CheckableRelativeLayout;
import library.FileUtils;
import library.ToastUtils;

import util.DialogHelper;
import util.MDialogHelper;
import util.ThemeResolver;
import util.Utils;

public class PhotoFragment extends MyFragment {
	/**
	 * Assigned in onAttach; showAdsIfElapsed and isElapsedTimeOver read and write the ad timing
	 * keys through it.
	 */
	private SharedPreferences mSharedPreferences;
	/**
	 * Fragment tags for the folder dialogs; onAttach removes any fragment still registered under
	 * them so a stale dialog is not shown again.
	 */
	public static final String SYSTEM_FOLDER_TAG ="PF_SYSTEM_FOLDER";
	public static final String FOLDER_OPTION_TAG ="PF_FOLDER_OPTION";
	public static final String ADD_FOLDER_TAG ="PF_ADD_FOLDER";
	/**
	 * Result of the picture viewer, handled in onActivityResult by refreshing the grid and
	 * checking whether an interstitial ad is due.
	 */
	private static final int VIEW_IMAGE_REQUEST_CODE = 997;
	/**
	 * startPhotoPicker starts the picker from the activity, so this result goes to the activity's
	 * onActivityResult and not to this fragment's switch.
	 */
	public static final int SELECT_IMAGE_ACTIVITY_REQUEST_CODE = 998;
	/**
	 * Camera capture result; onActivityResult turns imageUri into a file and fixes its
	 * orientation.
	 */
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 200;
	/**
	 * Duration in milliseconds of the bottom bar's slide-out when selection mode ends.
	 */
	private static final int BAR_ANIMATION_SPEED = 400;
	public static final String ALBUM_NAME = "album_name";
	public static final String ALBUM_PATH = "album_path";
	/**
	 * Base threshold for isElapsedTimeOver; each ad shown adds MAX_ELAPSED_TIME to it.
	 */
	public static final long INIT_ELAPSED_TIME = 1000 * 5;
	public static final long MAX_ELAPSED_TIME = 1000 * 10;
	private PictureEncryption picEnc;
	/**
	 * Passed to the photo picker and kept in the saved state under BaseColumns._ID.
	 */
	private long folderId;
	/**
	 * List shared with the adapter and with the "work" fragment; its checked flags are the
	 * selection, and refresh() replaces the reference.
	 */
	private ArrayList<ImageItem> imageItems;
	private GridView photoGrid;
	private PhotoAdapter adapter;

	/**
	 * Retained holder that carries imageItems over to the next instance of this fragment.
	 */
	private PhotoRetainedFragment mWorkFragment;
	/**
	 * Retained fragment that runs the export, move and delete tasks so they survive a
	 * configuration change.
	 */
	private RetainedFragment mTaskFragment;

	/**
	 * One progress dialog built in onCreateView and handed to the "work2" fragment for whichever
	 * task is running.
	 */
	private MaterialDialog pd;
	/**
	 * Kept in the saved state so the camera result can still be resolved if the activity is
	 * recreated while the camera is open.
	 */
	private Uri imageUri;
	
	private String albumPath;
	private String thumbnailsPath;
	private String albumName;
	private ImageLoader imageLoader;
	private View mView;
	
	/**
	 * actionBar is the quick-return footer that hides on scroll, and bottomBar is the panel shown
	 * only in selection mode.
	 */
	private LinearLayout actionBar,bottomBar;
	/**
	 * Non-null exactly while selection mode is active, and the click listeners branch on it.
	 */
	private ActionMode mMode;
	private QuickReturnListViewOnScrollListener mScrollListener;
	
	private ImageButton mUnhide,mDelete,mCamera,mPlay,mSelectAll,mMove;
	private FloatingActionMenu mFloatingMenu;
	private InterstitialAd interstitial;
	private AdView adView;
	
	/**
	 * Used by the framework on recreation; the fields then come back from the Bundle in onCreate.
	 */
	public PhotoFragment() {
		super();
	}
	
	/**
	 * These arguments are not stored in a Bundle by the framework, so onSaveInstanceState writes
	 * them out for the no-argument path.
	 */
	public PhotoFragment(String albumName, String albumPath, long folderId) {
		super();
		this.folderId = folderId;
        this.albumName = albumName;
        this.albumPath = albumPath;
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		if(savedInstanceState != null) {
			albumName = savedInstanceState.getString(ALBUM_NAME);
			albumPath = savedInstanceState.getString(ALBUM_PATH);
			imageUri = savedInstanceState.getParcelable("imageUri");
			folderId = savedInstanceState.getLong(BaseColumns._ID);
		}
		
		// Built after the restore so a recreated fragment gets the thumbnail folder of the same
		// album.
		thumbnailsPath = albumPath + "/.thumbs";
	}
	/**
	 * Sets RESULT_OK on the host activity so the screen that started it can tell the album
	 * contents changed.
	 */
	private void markAsDirty() {
		getActivity().setResult(Activity.RESULT_OK);
	}
	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.photo_layout, null);
		// Determinate progress dialog; each task start calls setMaxProgress with its item count.
		pd = MDialogHelper.getBuilder(getActivity())
				.progress(false, 150,true).build();
		LinearLayout cont = (LinearLayout)mView.findViewById(R.id.rootView);
		adView = (AdView)mView.findViewById(R.id.adView);
		// When Constants.VER equals StoreManager.VERSION.PRO the banner is removed from the
		// layout; otherwise the banner and the interstitial are both set up.
		if (Constants.VER == StoreManager.VERSION.PRO) {
			cont.removeView(adView);
		} else {
			AdsHelper.initialiseAds(getActivity(), adView);
			initAds();
		}
		// Must run before onActivityCreated, which uses photoGrid and mScrollListener created
		// here.
		setup();
		return mView;
	}
	
	private void initAds() {
		interstitial = new InterstitialAd(getActivity());
		AdsHelper.initialiseInterstitialAds(getActivity(), interstitial);
	}

	/**
	 * Called by RetainedFragment.onActivityCreated so that running tasks report into this
	 * instance's dialog.
	 */
	public MaterialDialog getProgressDialog() {
		pd.setCancelable(false);
		pd.setTitle(R.string.processing);
		return pd;
	}
	
	/**
	 * Shows the export, move or delete summary built by a finished task.
	 */
	private void promptResult(String msg) {
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		builder.iconRes(R.drawable.ic_about)
			.title(R.string.result);
		builder.content(msg);
		builder.positiveText(R.string.done);
		builder.show();
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		picEnc = new PictureEncryption(getActivity());
		FragmentManager fm = getActivity().getSupportFragmentManager();
		mWorkFragment = (PhotoRetainedFragment) 
				fm.findFragmentByTag("work");
		mTaskFragment = (RetainedFragment) 
				fm.findFragmentByTag("work2");
		// First creation: register the holder and read the folder from disk, newest first; a null
		// listing gives an empty list.
		if (mWorkFragment == null) {
			mWorkFragment = new PhotoRetainedFragment();
			mWorkFragment.setTargetFragment(this,0);
			fm.beginTransaction().add(mWorkFragment, "work").commit();
			File[] f = FileUtils.listFiles(albumPath);
			if(f != null) {
				sortFiles(f);
				imageItems = convertAlbumFilesToImageItems(f);
			} else {
				imageItems = new ArrayList<ImageItem>();
			}
		} else {
			// Recreation: reuse the retained list with its checked flags, and start the action
			// mode again if anything was selected. The post runs it after onActivityCreated
			// returns.
			imageItems = mWorkFragment.getImageItems();
			if(getCheckedCount() > 0) {
				photoGrid.post(new Runnable() {
					public void run() {
						mMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new ModeCallback());
						updateDisplay();
					}
				});
			}
		}
		
		// Only added once; a retained instance from before the configuration change keeps its
		// running task.
		if (mTaskFragment == null) {
			mTaskFragment = new RetainedFragment();
			mTaskFragment.setTargetFragment(this,0);
			fm.beginTransaction().add(mTaskFragment, "work2").commit();
			
		} 
		
		//Here we init our ImageLoader
		imageLoader = ImageLoader.getInstance(getActivity());
		
		// The adapter shares imageItems, and the wrapper fades new grid cells in over 1000 ms.
		adapter = new PhotoAdapter(getActivity(), imageItems,imageLoader);
		AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(photoGrid);
        animationAdapter.getViewAnimator().setAnimationDurationMillis(1000);
        photoGrid.setAdapter(animationAdapter);
		
		buildActionItem();
	}

	/**
	 * Builds the floating add button. Item id 0 opens the photo picker, and the grid scroll
	 * delegate hides the button while the grid scrolls.
	 */
	private void buildActionItem() {
		FloatingActionItem item1 = new FloatingActionItem.Builder(0)
		.withResId(R.drawable.ic_add)
		.withDelay(0)
		.withColorNormal(ThemeResolver.getAttributes(getActivity(), R.attr.md_fab_normal))
		.withColorPressed(ThemeResolver.getAttributes(getActivity(), R.attr.md_fab_pressed))
		.withPadding(R.dimen.float_action_item_padding)
		.build();
		FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(getActivity())
		.withScrollDelegate(new FloatingActionMenu.AbsListViewScrollDelegate(photoGrid))
		.withThreshold(R.dimen.float_action_threshold)
		.withGap(R.dimen.float_action_item_gap)
		.withHorizontalPadding(R.dimen.float_action_h_padding)
		.withVerticalPadding(R.dimen.float_action_v_padding)
		.withGravity(10)
		.withDirection(FloatingActionMenu.Direction.Horizontal)
		.animationDuration(400)
		.visible(true)
		.animationInterpolator(new AccelerateDecelerateInterpolator());

		builder.addItem(item1);
		mFloatingMenu = builder.build();
		// Forwards grid scrolls to the quick-return footer; onCreateActionMode removes this
		// listener and onDestroyActionMode puts it back.
		mFloatingMenu.setOnScrollistener(mScrollListener);


		mFloatingMenu.setOnItemClickListener(new FloatingActionMenu.OnItemClickListener() {

			@Override
			public void onItemClick(final FloatingActionMenu menu, final int id) {
				switch (id) {
				case 0:
					startPhotoPicker();
				break;
				case 1:
					if(Utils.Camera.isCameraAvailable(getActivity()))
						takePicture();
					else
						ToastUtils.show(getActivity(), R.string.err_camera_not_available);
				break;
				}
			}
		});
	}

	private void setup() {
		bottomBar = (LinearLayout)mView.findViewById(R.id.bottomPanel2);
		actionBar = (LinearLayout)mView.findViewById(R.id.bottomPanel);
		photoGrid = (GridView)mView.findViewById(R.id.albumGrid);
		
		mUnhide = (ImageButton)mView.findViewById(R.id.unhide);
		mDelete =(ImageButton)mView.findViewById(R.id.delete);
		mPlay = (ImageButton)mView.findViewById(R.id.play);
		mCamera = (ImageButton)mView.findViewById(R.id.camera);
		mSelectAll = (ImageButton)mView.findViewById(R.id.selectAll);
		mMove = (ImageButton)mView.findViewById(R.id.move);
		// Converts 48 dp to pixels as the footer's minimum hide distance, e.g. 96 px at a display
		// density of 2.0.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

		mScrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.FOOTER)
		.footer(actionBar)
		.minFooterTranslation((int)px)
		.isSnappable(true)
		.build();
		// Inflates the empty-state text once and makes it the grid's empty view, so it shows
		// whenever the album has no files.
		ViewStub vs = (ViewStub)mView.findViewById(R.id.empty);
		if(vs != null) {
			View v = vs.inflate();
			((TextView)v.findViewById(com.obbemex.ads.R.id.text)).setText(R.string.err_no_photo);
			photoGrid.setEmptyView(v);
		}
	    
	    photoGrid.setOnItemClickListener(mOnPictureClickListener);
		photoGrid.setOnItemLongClickListener(mOnItemLongClickListener);
		
		mUnhide.setOnClickListener(mOnClickListener);
		mDelete.setOnClickListener(mOnClickListener);
		mPlay.setOnClickListener(mOnClickListener);
		mCamera.setOnClickListener(mOnClickListener);
		mMove.setOnClickListener(mOnClickListener);
		mSelectAll.setOnClickListener(mOnClickListener);
	}
	
	/**
	 * Handles the bottom bar buttons. Delete runs only after the user confirms, and it marks the
	 * album dirty at once while the deletion itself runs in the retained task.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
			case R.id.selectAll:
				selectAllPictures();				
			break;
			case R.id.play:
				playSlideShow();
			break;
			case R.id.camera:
				if(Utils.Camera.isCameraAvailable(getActivity()))
					takePicture();
				else
					ToastUtils.show(getActivity(), R.string.err_camera_not_available);
			break;
			case R.id.unhide:
				unhideSelection();
			break;
			case R.id.delete:
				DialogHelper.promptQuestionDialog(getActivity(),
						R.string.delete_confirmation, R.string.delete_confirmation_ask, R.string.cancel, R.string.delete,new DialogHelper.OnDialogStatusChange() {

							@Override
							public void onStatusChange(boolean isConfirmed) {
								if(isConfirmed) {
									deleteSelection();
									markAsDirty();
								}
							}
				});
				
			break;
			case R.id.move:
				moveSelection();
			break;
			}
		}
	};
	
	/**
	 * A long press enters selection mode and toggles the pressed item; it does nothing if the mode
	 * is already on. Returning true keeps the normal click from firing as well.
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			if(mMode == null) {
				  mMode = ((ActionBarActivity) getActivity()).startSupportActionMode(new ModeCallback());
				  setChecked(view, position);
			  }
			return true;
		}
		
	};
	
	private AdapterView.OnItemClickListener mOnPictureClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			// Outside selection mode open the picture viewer at the clicked position,
			// otherwise toggle the selection of the clicked picture.
			if(mMode == null) {
				Intent i = new Intent(getActivity(), PhotoView.class);
				i.putExtra("INTENT_ALBUM_PATH", albumPath);
				i.putExtra("INTENT_SELECTED_ITEM", position);
				// The viewer reports through VIEW_IMAGE_REQUEST_CODE, and a RESULT_OK from it
				// triggers refresh().
				startActivityForResult(i, VIEW_IMAGE_REQUEST_CODE);
			} else {
				setChecked(view, position);
			}
		}
	};
	
	/**
	 * Builds one item per file, with ids "0", "1", … in array order. The thumbnail path is the
	 * thumbnails folder plus the same file name: a file b.jpg maps to albumPath/.thumbs/b.jpg.
	 */
	public ArrayList<ImageItem> convertAlbumFilesToImageItems(File[] files) {
	 ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
	 int ind = 0;
	 for(File f:files) {
	 	ImageItem i = new ImageItem(String.valueOf(ind), f.getPath());
	 	i.setThumbPath(thumbnailsPath + "/" + f.getName());
	 	imageItems.add(i);
	 	ind++;
	 }
	 return imageItems;
	}
	
	/**
	 * Creates an empty MediaStore image entry and asks the camera to write to its uri. imageUri
	 * must be set before the camera returns, because onActivityResult reads it. Any exception is
	 * printed and the camera is simply not launched.
	 */
	private void takePicture() {
		try {
			if(getActivity() instanceof AlbumContents)
				((AlbumContents)getActivity()).setTakePictureIntent(true);
			//Here, we use a default file name
			String fileName = "temp.jpg";
			//Create a MediaStore entry whose uri the camera writes the picture to
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.Media.DESCRIPTION, "none");
			imageUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
			//Launch the camera intent with the EXTRA_OUTPUT uri
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		} catch(Exception e) { e.printStackTrace(); } 
	}
	
	/**
	 * Sorts in place, newest first by lastModified. Times 100, 300 and 200 come out as 300, 200,
	 * 100, and equal times return 0, so those files keep their order under Java's stable object
	 * sort.
	 */
	public void sortFiles(File[] files) {
		Arrays.sort(files, new Comparator<File>(){
			       public int compare(File f1, File f2) {
				           return (f1.lastModified() > f2.lastModified() ? -1 : (f1.lastModified() < f2.lastModified() ? 1 : 0));
				       } 
			}); 
	}
	/**
	 * Same mapping as convertAlbumFilesToImageItems, but for any folder, with the thumbnail folder
	 * from Common.getThumbsPath; a null array gives an empty list.
	 */
	public static ArrayList<ImageItem> convertFilesToImageItemsWithThumbs(String path,File[] files) {
		ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
		if(files != null) {
			String thumbsPath = Common.getThumbsPath(path);
			int ind = 0;
			for(File f:files) {
				ImageItem i = new ImageItem(String.valueOf(ind), f.getPath());
				i.setThumbPath(thumbsPath + "/" + f.getName());
				imageItems.add(i);
				ind++;
			}
		}
		return imageItems;
	}
	/**
	 * Path-only items without thumbnail paths; a null array gives an empty list.
	 */
	public static ArrayList<ImageItem> convertFilesToImageItems(File[] files) {
		ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
		if(files != null) {
			int ind = 0;
			for(File f:files) {
				ImageItem i = new ImageItem(String.valueOf(ind), f.getPath());
				imageItems.add(i);
				ind++;
			}
		}
		return imageItems;
	}
	
	/**
	 * Writes the same keys that onCreate reads back.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ALBUM_NAME, albumName);
		outState.putString(ALBUM_PATH, albumPath);
		outState.putParcelable("imageUri",imageUri);
		outState.putLong(BaseColumns._ID, folderId);
	}
	
	/**
	 * Lists and sorts the folder on a Bolts background thread, then hands the new list to the
	 * adapter on the UI thread. The continuation runs even if the background step failed, and it
	 * then passes whatever imageItems holds at that moment.
	 */
	public void refresh() {
		Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				File[] f = FileUtils.listFiles(albumPath);
				if(f != null) {
					sortFiles(f);
					imageItems = convertAlbumFilesToImageItems(f);
				} else {
					imageItems = new ArrayList<ImageItem>();
				}
				return null;
			}
		}).continueWith(new Continuation<Object, Object>() {
			@Override
			public Object then(Task<Object> task) throws Exception {
				adapter.changeData(imageItems);
				return null;
			}
		}, Task.UI_THREAD_EXECUTOR);
		
	}
	
	/**
	 * Finishing the mode calls onDestroyActionMode, which clears every checked flag and restores
	 * the bars.
	 */
	private void removeActionMode() {
		if (mMode != null)
			mMode.finish();
	}
	
	private ArrayList<ImageItem> getCheckedItems() {
		ArrayList<ImageItem> checkedItems = new ArrayList<ImageItem>();
		  for(ImageItem i:imageItems) {
			  if(i.isChecked()) checkedItems.add(i);
		  }
		  return checkedItems;
	}
	
	private int getCheckedCount() {
		 int count = 0;
		 for(ImageItem i:imageItems) {
			 if(i.isChecked())count++;
		 }
		 return count;
	}
	
	/**
	 * An empty album counts as all-checked (0 == 0), so select-all on an empty grid just clears.
	 */
	private boolean isAllCheck() {
		return getCheckedCount() == imageItems.size();
	}
	
	/**
	 * Toggles both the cell view, which must be a CheckableRelativeLayout, and the item's flag. It
	 * is only called in selection mode, because updateDisplay needs mMode.
	 */
	private void setChecked(View view,int position) {
		ImageItem item = imageItems.get(position);
		if(item.isChecked()) {
			  ((CheckableRelativeLayout)view).setChecked(false);
			  item.setChecked(false);
		  } else {
			  ((CheckableRelativeLayout)view).setChecked(true);
			  item.setChecked(true);
		  }
		  updateDisplay();
	}
	
	/**
	 * The subtitle shows the current count of checked items.
	 */
	private void updateDisplay() {
		mMode.setTitle(getString(R.string.select_all));
		mMode.setSubtitle(getString(R.string.selected,getNumberOfSelectedPictures()));
	}
	
	/**
	 * Swaps the two bars: the selection bar slides up from its own height to 0 while the
	 * quick-return footer slides down out of view, and the floating button is hidden once the
	 * footer has gone.
	 */
	public class ModeCallback implements ActionMode.Callback {

	    @Override
	    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	    	bottomBar.setVisibility(View.VISIBLE);
	    	if(mFloatingMenu != null) {
	    		mFloatingMenu.removeOnScrollListener();
	    	}
			ViewHelper.setTranslationY(bottomBar, bottomBar.getHeight());
			ViewPropertyAnimator.animate(bottomBar).translationY(0).setDuration(200).setListener(null).start();
			ViewHelper.setTranslationY(actionBar, 0);
			ViewPropertyAnimator.animate(actionBar).translationY(actionBar.getHeight())
			.setInterpolator(new LinearInterpolator())
			.setDuration(200)
			.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					if(mFloatingMenu != null) {
						mFloatingMenu.hide(true);
						mFloatingMenu.setVisible(false);
					}
				}
			}).start();
	        return true;
	    }

	    @Override
	    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
	        // Returning false leaves the menu unchanged; actions come from the bottom bar buttons,
	        // not from menu items.
	        return false;
	    }

	    @Override
	    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
	        return false;
	    }

	    @Override
	    public void onDestroyActionMode(ActionMode mode) {
	    	// The identity check ignores callbacks from an action mode other than the current one,
	    	// so a stale callback cannot clear a newer selection.
	    	if(mode == mMode) {
		        mMode = null;
		        
		        resetCheckedPictures();
		        ViewPropertyAnimator.animate(actionBar).translationY(0)
		        .setInterpolator(new AccelerateDecelerateInterpolator())
		        .setDuration(200).setListener(new AnimatorListenerAdapter() {
		        	public void onAnimationEnd(Animator animation) {
		        		super.onAnimationEnd(animation);
		        		ViewHelper.setTranslationY(actionBar, 0);
		        		mFloatingMenu.show(true);
		    			mFloatingMenu.setVisible(true);
		    			mFloatingMenu.setOnScrollistener(mScrollListener);
		        	}
		        });
		        
		        // Slides the selection bar down by its height and then sets it to GONE so it takes
		        // no touches.
		        ViewPropertyAnimator.animate(bottomBar).translationY(bottomBar.getHeight())
				.setInterpolator(new LinearInterpolator())
				.setDuration(BAR_ANIMATION_SPEED)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						bottomBar.setVisibility(View.GONE);
					}
				}).start();
	    	}
	    }
	}
	
	/**
	 * Opens the viewer at index 0 in slide-show mode; its result goes through the same request
	 * code as a single-picture view.
	 */
	private void playSlideShow() {
		Intent i = new Intent(getActivity(), PhotoView.class);
		i.putExtra("INTENT_ALBUM_PATH", albumPath);
		i.putExtra("INTENT_SELECTED_ITEM", 0);
		i.putExtra("INTENT_SLIDE_SHOW", true);
		startActivityForResult(i, VIEW_IMAGE_REQUEST_CODE);
	}
	private int getNumberOfSelectedPictures() {
		int count = 0;
		for(ImageItem i:imageItems) {
			if(i.isChecked()) count++;
		}
		return count;
	}
	
	private void resetCheckedPictures() {
		setAllCheckedItems(false);
		adapter.notifyDataSetChanged();
	}
	/**
	 * Toggles select-all: 3 of 5 checked becomes 5 checked, and 5 of 5 becomes none.
	 */
	private void selectAllPictures() {
		if(isAllCheck())
			setAllCheckedItems(false);
		else
			setAllCheckedItems(true);
		adapter.notifyDataSetChanged();
		updateDisplay();
	}
	
	private void setAllCheckedItems(boolean status) {
		for(ImageItem i:imageItems) {
			i.setChecked(status);
		}
	}

	public void onPause() {
		if(adView != null)adView.pause();
		super.onPause();
	}

	public void onResume() {
		super.onResume();
		if(adView != null)adView.resume();
	}

	
	/**
	 * Hands the current list, checked flags included, to the retained holder so the next instance
	 * restores the selection.
	 */
	public void onDestroy() {
		if(adView != null)adView.destroy();
		mWorkFragment.setImageItems(imageItems);
		if(imageLoader != null)
			imageLoader.stop();
		super.onDestroy();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK){
				// The camera wrote into the MediaStore entry created in takePicture; a null file
				// means the uri's query returned no row.
				File f = convertImageUriToFile(imageUri,getActivity());
				if(f != null) {
					new FixOrientation(f.getPath()).execute();
				}
			}
			break;
		case VIEW_IMAGE_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK){
				refresh();
				markAsDirty();
			}
			// Runs whatever the viewer's result was.
			showAdsIfElapsed();
		break;
		}
	}
	
	private void unlockOrientation() {
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}
	
	/**
	 * Pins the current orientation while FixOrientation runs, so a rotation cannot recreate the
	 * activity mid-task.
	 */
	private void lockOrientation() {
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	
	/**
	 * Fixes the captured photo's orientation off the UI thread with a modal dialog and a locked
	 * orientation. onPostExecute then has picEnc process it into the album, refreshes the grid and
	 * scrolls to the top.
	 */
	class FixOrientation extends AsyncTask<Void, Void, Void> {
		ProgressDialog pd;
		String path;
		public FixOrientation(String path) {
			pd = new ProgressDialog(getActivity());
			this.path = path;
			pd.setMessage(getString(R.string.processing));
			pd.setCancelable(false);
		}
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
        	lockOrientation();
		}
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			picEnc.processPicture(albumPath, path);
			refresh();
			markAsDirty();
			photoGrid.post(new Runnable() {
				public void run() {
					// Posted so the selection is applied after the grid has laid out the refreshed
					// data.
					photoGrid.setSelection(0);
				}
			});
			if(pd != null)
				pd.dismiss();
			unlockOrientation();
		}
		protected Void doInBackground(Void... params) {
			Utils.Camera.fixOrientation(path);
			return null;
		}
	}
	
	/**
	 * View-less retained fragment that keeps the three AsyncTasks alive across activity
	 * recreation. onActivityCreated attaches the new progress dialog to any task still RUNNING,
	 * and onDetach drops the old dialog references so a task never touches a dialog from a dead
	 * activity.
	 */
	public static class RetainedFragment extends Fragment {
		private MyAsyncTask myTask;
		private DeleteAsyncTask deleteTask;
		private MoveAsyncTask moveTask;
		int mPosition;
		MaterialDialog pd;
		private PictureEncryption picEnc;
		boolean mReady = false;
		boolean mQuiting = false;
		public RetainedFragment() {
			super();
		}

		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}
		
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			picEnc = new PictureEncryption(getActivity());
			// The target fragment must be a PhotoFragment; this is also where pd gets set, so
			// start, startDelete and startMove need it first.
			pd = ((PhotoFragment)getTargetFragment()).getProgressDialog();
			if (myTask != null &&
					myTask.getStatus() == AsyncTask.Status.RUNNING) {
				pd.setMaxProgress(myTask.getMax());
				pd.setContent(getString(R.string.msg_exporting_picture));
				myTask.setProgressDialog(pd);
				pd.show();
			} 
			if (deleteTask != null &&
					deleteTask.getStatus() == AsyncTask.Status.RUNNING) {
				pd.setMaxProgress(deleteTask.getMax());
				pd.setContent(getString(R.string.msg_deleting_picture));
				deleteTask.setProgressDialog(pd);
				pd.show();
			} 
			if (moveTask != null &&
					moveTask.getStatus() == AsyncTask.Status.RUNNING) {
				pd.setMaxProgress(moveTask.getMax());
				pd.setContent(getString(R.string.msg_moving_picture));
				moveTask.setProgressDialog(pd);
				pd.show();
			} 
		}
		
		public void onDestroy() {
			super.onDestroy();
		}
		public void onDetach() {
			if (myTask != null) {
				myTask.setProgressDialog(null);
			}
			if (deleteTask != null) {
				deleteTask.setProgressDialog(null);
			}
			if(moveTask != null) {
				moveTask.setProgressDialog(null);
			}
			super.onDetach();
		}
		public void restart() {
		}
		
		/**
		 * The list holds the checked items, and total is its size, used as the dialog maximum and
		 * in the result text.
		 */
		public void startDelete(int total, ArrayList<ImageItem> imagePaths, String albumPath) {
			deleteTask = new DeleteAsyncTask(total, imagePaths, albumPath);
			pd.setContent(getString(R.string.msg_deleting_picture));
			pd.setMaxProgress(total);
			deleteTask.setProgressDialog(pd);
			deleteTask.execute();
		}
		
		public void startMove(int total, ArrayList<ImageItem> imagePaths, String albumPath, String dest) {
			moveTask = new MoveAsyncTask(total, imagePaths, albumPath, dest);
			pd.setContent(getString(R.string.msg_moving_picture));
			pd.setMaxProgress(total);
			moveTask.setProgressDialog(pd);
			moveTask.execute();
		}
		
		public void start(int total, ArrayList<ImageItem> imagePaths, String albumPath) {
			myTask = new MyAsyncTask(total,imagePaths,albumPath);
			pd.setContent(getString(R.string.msg_exporting_picture));
			pd.setMaxProgress(total);
			myTask.setProgressDialog(pd);
			myTask.execute();
		}
		/**
		 * Exports each item by calling decryptPicture with the destination folder that unhide
		 * passed as albumPath, counting the calls that return true. Progress is published before
		 * the increment, so for 3 items the dialog gets 0, 1, 2.
		 */
		class MyAsyncTask extends AsyncTask<ImageItem, Integer, Integer> {
			MaterialDialog pd;
			private int total;
			private ArrayList<ImageItem> imagePaths;
			private String albumPath;
			private int index = 0;
			private int success = 0;
			public MyAsyncTask(int total, ArrayList<ImageItem> imagePaths, String albumPath) {
				super();
				this.total = total;
				this.imagePaths = imagePaths;
				this.albumPath = albumPath;
				index = 0;
				success = 0;
			}
			public int getMax() {
				return total;
			}

			public void setProgressDialog(MaterialDialog pd) {
				this.pd = pd;
			}
			
			
			protected void onPreExecute() {
					super.onPreExecute();
					pd.show();
			}
			
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				// A null dialog means onDetach ran; the refresh, the summary and the media scan
				// are then skipped.
				if(pd != null) {
					pd.dismiss();
					Fragment f = getTargetFragment();
					if(f != null) {
						((PhotoFragment)f).refresh();
						((PhotoFragment)f).markAsDirty();
						String s = getString(R.string.msg_exported_result,result,total,albumPath);
						((PhotoFragment)f).promptResult(s);
						((PhotoFragment)f).removeActionMode();
					}
					// Asks the media scanner to index the export folder so the exported pictures
					// appear to other apps.
					Utils.Media.sendScanMediaBroadcast(getActivity(), albumPath);
				}
			}
			@Override
			protected Integer doInBackground(ImageItem... params) {
				for(ImageItem image:imagePaths) {
					boolean stat = picEnc.decryptPicture(
							this.albumPath, image.getPath());
					if(stat) success++;
					publishProgress(index);
					index++;
				}
				return success;
			}

			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if(pd != null)
					pd.setProgress(values[0]);
			}
		}
		/**
		 * Moves each item to dest. Its own index field hides the parent's and is incremented
		 * before publishing, so 3 items report 1, 2, 3, and the result counts every item the loop
		 * reaches.
		 */
		class MoveAsyncTask extends MyAsyncTask {
			private String dest;
			private int index;
			public MoveAsyncTask(int total, ArrayList<ImageItem> imagePaths,String albumPath, String dest) {
				super(total,imagePaths,albumPath);
				this.dest = dest;
				this.index = 0;
			}
			
			protected void onPostExecute(Integer result) {
				if(pd != null) {
					pd.dismiss();
					Fragment f = getTargetFragment();
					if(f != null) {
						((PhotoFragment)f).refresh();
						((PhotoFragment)f).markAsDirty();
						String s = getString(R.string.msg_move_result,result,super.total);
						((PhotoFragment)f).promptResult(s);
						((PhotoFragment)f).removeActionMode();
					}
				}
			}
			
			protected Integer doInBackground(ImageItem... params) {
				int success = 0;
				for(ImageItem image:super.imagePaths) {
					image.moveFileTo(dest);
					index++;
					publishProgress(index);
					success++;
				}
				return success;
				
			}
			
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if(pd != null)
					pd.setProgress(values[0]);
			}
		}
		
		/**
		 * Deletes each picture file and its thumbnail when they exist. Progress runs 1 to total,
		 * and the result counts every item the loop reaches.
		 */
		class DeleteAsyncTask extends MyAsyncTask {
			private int index = 0;
			public DeleteAsyncTask(int total, ArrayList<ImageItem> imagePaths, String albumPath) {
				super(total,imagePaths,albumPath);
			}
			protected void onPostExecute(Integer result) {
				if(pd != null) {
					pd.dismiss();
					Fragment f = getTargetFragment();
					if(f != null) {
						((PhotoFragment)f).refresh();
						((PhotoFragment)f).markAsDirty();
						String s = getString(R.string.msg_deleted_result,result,super.total);
						((PhotoFragment)f).promptResult(s);
						((PhotoFragment)f).removeActionMode();
					}
				}
			}
			protected Integer doInBackground(ImageItem... params) {
				int success = 0;
				for(ImageItem image:super.imagePaths) {
					File f = new File(image.getPath());
					if(f.exists()) {
						f.delete();
					}
					File f1 = new File(image.getThumbPath());
					if(f1.exists()) {
						f1.delete();
					}
					index++;
					publishProgress(index);
					success++;
				}
				return success;
			}
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if(pd != null)
					pd.setProgress(values[0]);
			}
		}
	}
	
	/**
	 * Walks f depth-first and deletes every entry named fileName, including f itself. It throws
	 * FileNotFoundException when a matching entry cannot be deleted.
	 */
	void delete(File f,String fileName) throws IOException {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c,fileName);
		if(f.getName().equals(fileName)) {
			if (!f.delete())
				throw new FileNotFoundException("Failed to delete file: " + f);
		}
	}
	
	/**
	 * Queries the uri for the DATA column and returns a File for the first row's path, or null
	 * when there is no row.
	 */
	public static File convertImageUriToFile(Uri imageUri, Activity activity) {
		Cursor cursor = null;
		File f = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA,
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.ORIENTATION };
			cursor = activity.managedQuery(imageUri, proj,
					null,
					null,
					null);
			int dataColumnIndex = cursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				// On Honeycomb and later the activity stops managing the cursor, so the explicit
				// close below leaves no closed cursor under the activity's management.
				if (Utils.Version.isHoneyComb()){
					activity.stopManagingCursor(cursor);
				} 
			if (cursor.moveToFirst()) {
				f = new File(cursor.getString(dataColumnIndex));
			}
			cursor.close();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return f;
	}
	
	/**
	 * Retained across configuration changes only to carry the item list from onDestroy to the next
	 * onActivityCreated.
	 */
	public static class PhotoRetainedFragment extends Fragment {
		private ArrayList<ImageItem> imageItems;
		public PhotoRetainedFragment() {
			super();
		}		
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public void setImageItems(ArrayList<ImageItem> imageItems) {
			this.imageItems = imageItems;
		}
		public ArrayList<ImageItem> getImageItems() {
			return imageItems;
		}
		
	}
	
	/**
	 * Removes leftover folder dialogs: the listeners they were given with their setters belong to
	 * an earlier instance of this fragment.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		FragmentManager fm = getActivity().getSupportFragmentManager();
		String[] TAGS = {SYSTEM_FOLDER_TAG,FOLDER_OPTION_TAG,ADD_FOLDER_TAG};
		for(int i = 0;i < TAGS.length;i++) {
			Fragment f = fm.findFragmentByTag(TAGS[i]);
			if(f != null) {
				fm.beginTransaction().remove(f).commit();
			}
		}
	}

	/**
	 * Launched from the activity with a slide-up transition, so the activity's onActivityResult
	 * handles the picked images.
	 */
	public void startPhotoPicker() {
		Intent i = new Intent(getActivity(), PhotoPicker.class);
		i.putExtra(BaseColumns._ID, folderId);
		getActivity().startActivityForResult(i,SELECT_IMAGE_ACTIVITY_REQUEST_CODE);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up);
	}

	private void unhideSelection() {
		  ArrayList<ImageItem> list = getCheckedItems();
		  if(list.size() > 0) {
			  folderSelect(list);
		  }
	}
	
	/**
	 * Asks for an export folder. If it is writable, the export starts, and the folder can also be
	 * stored as the default location under "mDefaultLocation". Otherwise a toast is shown.
	 */
	private void folderSelect(final ArrayList<ImageItem> imageItems) {
		FolderOptionDialog fd = new FolderOptionDialog();
		fd.setDialogListener(new FolderOptionDialog.DialogListener() {

			@Override
			public void onPositiveButtonClick(String path,boolean check) {
				if(FileUtils.checkIfFolderWritable(path)) {
					if(check) {
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						sp.edit().putString("mDefaultLocation", path).commit();
					
					}
					unhide(imageItems,path);
					markAsDirty();
				} else {
					ToastUtils.show(getActivity(), R.string.err_folder_not_writable);
				}
			}
		});
		fd.show(getActivity().getSupportFragmentManager(), "PF_FOLDER_OPTION");
	}
	
	/**
	 * The export destination goes into the task's albumPath parameter, which MyAsyncTask uses as
	 * the decrypt target and the media-scan folder.
	 */
	private void unhide(ArrayList<ImageItem> imageItems, String exportPath) {
		mTaskFragment.start(imageItems.size(),imageItems,exportPath);
	}
	
	/**
	 * Removes any earlier folder chooser first, so there is only one with this tag. Picking the
	 * current album or no folder shows a toast instead of moving.
	 */
	private void moveSelection() {
		final FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag("PF_SYSTEM_FOLDER");
		if(f != null) {
			fm.beginTransaction().remove(f).commit();
		}
		SystemFolderSelectDialog fsd = new SystemFolderSelectDialog(0,getString(R.string.move_to));
		fsd.setFolderListener(new SystemFolderSelectDialog.onSetFolderListener() {
			
			@Override
			public void setFolder(CFolder folder) {
				if(folder != null) {
					if(!folder.getPath().equals(albumPath)) {
						moveTo(folder.getPath());
					} else {
						ToastUtils.show(getActivity(), R.string.msg_selected_folder_same);
					}
				} else {
					ToastUtils.show(getActivity(), R.string.msg_selected_folder_empty);
				}
			}
			@Override
			public void createFolder() {
				Fragment f = fm.findFragmentByTag("PF_ADD_FOLDER");
				if(f != null) {
					fm.beginTransaction().remove(f).commit();
				}
				FolderAddDialog fad = new FolderAddDialog();
				fad.setOnFinishListener(new FolderAddDialog.onFinish() {
					
					@Override
					public void onFinishCalled() {
						
					}
					
					@Override
					public void onFinishFolderName(String folderName) {
						
					}
					
					@Override
					public void onFinishCalled(String folderName, long id) {
						
					}
					
					// Of the FolderAddDialog callbacks, only this one acts: it moves the selection
					// into the newly created folder's path.
					@Override
					public void onFinishCalled(String path) {
						moveTo(path);
					}
				});
				fad.show(getActivity().getSupportFragmentManager(), "PF_ADD_FOLDER");
			}
			@Override
			public void onCancel() {
				
			}
			
		});
		fsd.show(getActivity().getSupportFragmentManager(), "PF_SYSTEM_FOLDER");
	}
	
	/**
	 * Does nothing when no item is checked; otherwise the retained fragment moves the checked
	 * items from albumPath to path.
	 */
	public void moveTo(String path) {
		ArrayList<ImageItem> list = getCheckedItems();
		  if(list.size() > 0)
			  mTaskFragment.startMove(list.size(),list,albumPath,path);
	}
	private void deleteSelection() {
		  ArrayList<ImageItem> list = getCheckedItems();
		  if(list.size() > 0)
			  mTaskFragment.startDelete(list.size(),list,albumPath);
	}
	
	/**
	 * Shows the interstitial only when it is loaded and the stored time is over the limit. It then
	 * raises the multiplier by one, resets elapsed_time to 0 and sets ads_shown, so the next
	 * threshold grows: with multiplier 0 the limit is 5000, after one ad it is 15000, and after
	 * two it is 25000.
	 */
	public void showAdsIfElapsed() {
		
		if(isElapsedTimeOver() && interstitial != null && interstitial.isLoaded()) {
			interstitial
					.setAdListener(new AdListener() {
						@Override
						public void onAdClosed() {
							super.onAdClosed();
							// After the ad closes, another interstitial is requested for the next
							// time.
							AdsHelper.refreshAds(getActivity(), interstitial, null);
						}
						public void onAdOpened() {
							super.onAdOpened();
							mSharedPreferences.edit().putBoolean("showing_ads", true)
									.commit();
						}
					});
			interstitial.show();

			mSharedPreferences
					.edit()
					.putInt("elapsed_time_multiplier",
							mSharedPreferences.getInt("elapsed_time_multiplier", 0) + 1)
					.putLong("elapsed_time", 0)
					.putBoolean("ads_shown",true).commit();
		}
	}
	
	/**
	 * The limit is INIT_ELAPSED_TIME plus MAX_ELAPSED_TIME times the stored multiplier, compared
	 * with elapsed_time in the same units; the check is strictly greater-than, so a stored value
	 * equal to the limit does not yet qualify.
	 */
	private boolean isElapsedTimeOver() {
		long elapsedTime = mSharedPreferences.getLong("elapsed_time", 0);
		long MAX_ELAPSED_ALLOWED = INIT_ELAPSED_TIME + (MAX_ELAPSED_TIME *
				mSharedPreferences.getInt("elapsed_time_multiplier", 0));
		Log.d("MAX_ELAPSED","max_elapsed_time:" + MAX_ELAPSED_ALLOWED);
		return elapsedTime > MAX_ELAPSED_ALLOWED;
	}
}
