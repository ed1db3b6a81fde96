/*
 * Shows the images of one device album in a grid, lets the user check some, and after a
 * destination folder is picked hands the checked items to a background task that encrypts each
 * into that folder and removes the original from storage and the media database. Two headless
 * retained fragments outlive configuration changes: one keeps the item list so check marks
 * persist, the other owns the running task and rebinds the progress dialog to the new host. The
 * order matters: onCreateView builds the views and the album, onActivityCreated then loads items
 * and attaches the adapter, and onDestroy hands the items back for the next instance.
 */
package fragments;

import albums.ImageItem;
import albums.LocalAlbum;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etiennelawlor.quickreturn.library.enums.QuickReturnViewType;
import com.etiennelawlor.quickreturn.library.listeners.QuickReturnListViewOnScrollListener;
import com.google.android.gms.ads.AdView;
import com.obbemex.houseads2.library.store.StoreManager;
import com.obbemex.photoLocker.Constants;
import com.obbemex.photoLocker.MyFragment;
import com.obbemex.photoLocker.PhotoPicker;
import com.obbemex.photoLocker.R;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nostra13.iuniversalimageloader.core.DisplayImageOptions;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import encryption.PictureEncryption;

import folders.CFolder;

import java.util.ArrayList;

import library.AdsHelper;
import library.CheckableRelativeLayout;
import library.ToastUtils;

import ui.SquareImageView;

import util.MDialogHelper;
import util.Utils;

public class ExtGalleryFragment extends MyFragment {

	/**
	 * Key for the bucket id in the saved-state bundle; BUCKET_NAME plays the same role for the
	 * name.
	 */
	public static final String BUCKET_ID = "bucket_id";

	public static final String BUCKET_NAME = "bucket_name";

	/**
	 * Set by the constructor or setAlbum, restored from saved state, compared by isMatch, and
	 * narrowed to int when the album is built.
	 */
	private long bucketId = 0;

	private String bucketName = "";

	private LocalAlbum lAlbum;

	private MaterialDialog pd;

	private static final String RETAINED_TAG = "PHOTO_RETAINED_FRAGMENT";

	private static final String ASYNC_RETAINED_TAG = "ASYNC_RETAINED_FRAGMENT";

	private PhotoRetainedFragment mWorkFragment;

	private RetainedFragment mTaskFragment;

	private ImageLoader imageLoader;

	private ArrayList<ImageItem> items;

	private ImageAdapter adapter;

	private View mView;

	private TextView tvSelectAll;

	/**
	 * True means the next tap on the select-all button checks everything; toggleSelection flips it
	 * on each tap.
	 */
	private boolean isSelectAll = true;

	private TextView tvHide;

	private GridView gv;

	private LinearLayout mBottomPanel;

	private AdView adView;

	/**
	 * The arguments live only in fields, so they survive recreation only through
	 * onSaveInstanceState, because the framework recreates the fragment through the empty
	 * constructor.
	 */
	public ExtGalleryFragment(long bucketId, String bucketName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
	}

	public ExtGalleryFragment() {
		// empty constructor needed for fragment re-creation
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// Restored values replace the 0 and empty-name defaults that the empty constructor leaves.
		if (null != savedInstanceState) {
			bucketId = savedInstanceState.getLong(BUCKET_ID);
			bucketName = savedInstanceState.getString(BUCKET_NAME);
		}

		// create imageloader instance
		imageLoader = ImageLoader.getInstance(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// retained fragment
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// Lookup by tag finds the headless fragments kept from a previous instance of the
		// activity.
		mWorkFragment = (PhotoRetainedFragment) fm.findFragmentByTag(RETAINED_TAG);
		mTaskFragment = (RetainedFragment) fm.findFragmentByTag(ASYNC_RETAINED_TAG);

		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (mWorkFragment == null) {
			// First creation: the target link lets the retained fragment call back into this one,
			// and the items come fresh from the album built in onCreateView, which runs before
			// this method.
			mWorkFragment = new PhotoRetainedFragment();
			mWorkFragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(mWorkFragment, RETAINED_TAG).commit();

			items = lAlbum.getFiles();

		} else {
			// Reuses the list stored in onDestroy, so check marks survive rotation.
			items = mWorkFragment.getImageItems();
		}

		if (mTaskFragment == null) {
			mTaskFragment = new RetainedFragment();
			mTaskFragment.setTargetFragment(this, 0);
			fm.beginTransaction().add(mTaskFragment, ASYNC_RETAINED_TAG).commit();
		}

		// The adapter shares the items list with this fragment, so positions in click events index
		// both the same way; each cell fades in over 1000 ms.
		adapter = new ImageAdapter(items);
		AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(adapter);
		animationAdapter.setAbsListView(gv);
		animationAdapter.getViewAnimator().setAnimationDurationMillis(1000);
		gv.setAdapter(animationAdapter);

		// Sets the hide button label from the current check count.
		updateDisplay();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// save bucket name and id
		outState.putString(BUCKET_NAME, bucketName);
		outState.putLong(BUCKET_ID, bucketId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.gallery_photo_layout, null);

		// Restored here as well, because the album below is built from these values before
		// onActivityCreated runs.
		if (null != savedInstanceState) {
			bucketName = savedInstanceState.getString(BUCKET_NAME);
			bucketId = savedInstanceState.getLong(BUCKET_ID);
		}

		LinearLayout cont = (LinearLayout) mView.findViewById(R.id.rootView);
		adView = (AdView) mView.findViewById(R.id.adView);

		// Pro builds drop the ad view from the root layout; other builds load ads into it.
		if (Constants.VER == StoreManager.VERSION.PRO) {
			cont.removeView(adView);
		} else {
			AdsHelper.initialiseAds(getActivity(), adView);
		}

		gv = (GridView) mView.findViewById(R.id.galleryGrid);
		// bottom panel
		mBottomPanel = (LinearLayout) mView.findViewById(R.id.bottomPanel);
		tvSelectAll = (TextView) mView.findViewById(R.id.selectAll);
		tvHide = (TextView) mView.findViewById(R.id.hide);

		// The album must exist before onActivityCreated, which reads its files on first creation.
		lAlbum = new LocalAlbum(getActivity(), "image", (int) bucketId, true, bucketName);

		gv.setOnItemClickListener(mOnItemClickListener);

		// QuickReturn
		QuickReturnListViewOnScrollListener mScrollListener = new QuickReturnListViewOnScrollListener.Builder(QuickReturnViewType.FOOTER)
				.footer(mBottomPanel).minFooterTranslation((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics())).isSnappable(true).build();

		gv.setOnScrollListener(mScrollListener);

		tvHide.setOnClickListener(mOnClickListener);
		tvSelectAll.setOnClickListener(mOnClickListener);

		// One indeterminate progress dialog is built here and shared with the task fragment
		// through getProgressDialog.
		pd = MDialogHelper.getBuilder(getActivity()).progress(true, 0).build();

		return mView;
	}

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.selectAll:
					toggleSelection();
					break;

				case R.id.hide:
					hideHelper();
					break;
			}
		}
	};

	/**
	 * On KitKat, if any checked item lies off primary storage the whole batch is blocked with a
	 * warning; on other versions hiding goes ahead directly.
	 */
	private void hideHelper() {
		if (Utils.Version.isKitkat()) {
			if (isSecondaryStorage()) {
				showKitKatFilePermissionIssueDialog();
			} else {
				hide();
			}
		} else {
			hide();
		}
	}

	private void showKitKatFilePermissionIssueDialog() {
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		builder.title(R.string.warning);
		builder.content(R.string.kitkat_storage_issue);
		builder.positiveText(R.string.ok);
		builder.show();
	}

	/**
	 * Stops at the first checked item whose path is not on primary storage; returns false when
	 * nothing is checked.
	 */
	private boolean isSecondaryStorage() {
		boolean isSecondaryStorage = false;

		ArrayList<ImageItem> imageItems = getCheckedItemList();
		for (ImageItem item : imageItems) {
			if (!Utils.Storage.isPrimaryStorage(item.getPath())) {
				isSecondaryStorage = true;
				break;
			}
		}

		return isSecondaryStorage;
	}

	/**
	 * Does nothing if the task fragment has not been attached yet.
	 */
	public void cancelBackgroundtask() {
		if (mTaskFragment != null) {
			mTaskFragment.cancelBackgroundTask();
		}
	}

	/**
	 * With 3 items checked the label is the hide_no string formatted with 3; with none it is the
	 * plain hide label.
	 */
	private void updateDisplay() {
		int count = getSelectedItemsCount();
		if (count > 0)
			tvHide.setText(getString(R.string.hide_no, count));
		else
			tvHide.setText(getString(R.string.hide));
	}

	private int getSelectedItemsCount() {
		int count = 0;

		for (ImageItem i : items) {
			if (i.isChecked())
				count++;
		}

		return count;
	}

	/**
	 * The folder prompt appears only when at least one item is checked; otherwise a toast explains
	 * why nothing happens.
	 */
	private void hide() {
		if (getSelectedItemsCount() > 0) {
			// prompt to select destination folder
			promptFolderSelection();
		} else {
			ToastUtils.show(getActivity(), R.string.err_no_pic_selected);
		}
	}

	/**
	 * Done closes the host activity; hide more only dismisses the dialog so the user can keep
	 * picking from the refreshed grid.
	 */
	private void promptResult(int count, int total) {
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		builder.iconRes(R.drawable.ic_about).title(R.string.result);
		builder.content(getString(R.string.msg_import_result, count, total));
		builder.positiveText(R.string.done);
		builder.negativeText(R.string.hide_more);
		builder.callback(new MaterialDialog.ButtonCallback() {

			@Override
			public void onPositive(MaterialDialog dialog) {
				super.onPositive(dialog);
				getActivity().finish();
			}

			@Override
			public void onNegative(MaterialDialog dialog) {
				super.onNegative(dialog);
				dialog.dismiss();
			}
		});
		builder.show();
	}

	/**
	 * The folder id stays -1 unless the host is a PhotoPicker that supplies its default folder; it
	 * is passed to the selection dialog.
	 */
	private void promptFolderSelection() {
		long folderId = -1;

		if (getActivity() instanceof PhotoPicker) {
			folderId = ((PhotoPicker) getActivity()).getDefaultFolderId();
		}

		SystemFolderSelectDialog fsd = new SystemFolderSelectDialog(folderId, getString(R.string.select_folder));
		fsd.setFolderListener(new SystemFolderSelectDialog.onSetFolderListener() {

			@Override
			public void setFolder(CFolder folder) {
				// Picking an existing folder starts the import into its path.
				importToFolder(folder.getPath());
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void createFolder() {
				ToastUtils.show(getActivity(), R.string.create_folder);
				// When a new folder is created, only the single-path finish callback starts the
				// import; the other callbacks do nothing.
				FolderAddDialog fad = new FolderAddDialog();
				fad.setOnFinishListener(new FolderAddDialog.onFinish() {

					@Override
					public void onFinishCalled() {
					}

					@Override
					public void onFinishCalled(String folderPath) {
						importToFolder(folderPath);
					}

					@Override
					public void onFinishFolderName(String folderName) {
					}

					@Override
					public void onFinishCalled(String folderPath, long id) {
					}

				});
				fad.show(getActivity().getSupportFragmentManager(), "fad");
			}
		});

		fsd.show(getActivity().getSupportFragmentManager(), "fsd");
	}

	/**
	 * Snapshots the checked items, so the total given to the task always equals the list size.
	 */
	private void importToFolder(String folderPath) {
		// get selected items
		ArrayList<ImageItem> checkedItems = getCheckedItemList();

		// call asynctask to process encryption and deletion of original picture
		mTaskFragment.start(checkedItems.size(), checkedItems, folderPath);
	}

	private void toggleSelection() {
		if (isSelectAll) {
			selectAlls(true);
			isSelectAll = false;
			tvSelectAll.setText(R.string.unselect_all);
		} else {
			selectAlls(false);
			isSelectAll = true;
			tvSelectAll.setText(R.string.select_all);
		}
		updateDisplay();
	}

	/**
	 * Lets the host tell whether this fragment already shows the given bucket.
	 */
	public boolean isMatch(long bucketId) {
		return (this.bucketId == bucketId);
	}

	/**
	 * Needs the adapter to exist, so it must not be called before onActivityCreated has run.
	 */
	public void setAlbum(long bucketId, String bucketName) {
		this.bucketId = bucketId;
		this.bucketName = bucketName;
		lAlbum = new LocalAlbum(getActivity(), "image", (int) bucketId, true, bucketName);
		refresh(); // refresh display
	}

	/**
	 * Reloads from the album and swaps the list in both this fragment and the adapter; called
	 * after an import so the grid matches the album again.
	 */
	private void refresh() {
		items = lAlbum.getFiles();
		adapter.changeData(items);
		updateDisplay();
	}

	private void markAsDirty() {
		((PhotoPicker) getActivity()).markAsDirty();
	}

	/**
	 * Leaves the hide label as it is; toggleSelection refreshes it afterwards.
	 */
	public void selectAlls(boolean choice) {
		for (ImageItem i : items) {
			i.setChecked(choice);
		}
		adapter.notifyDataSetChanged();
	}

	public void resetSelections() {
		for (ImageItem item : items) {
			item.setChecked(false);
		}

		adapter.notifyDataSetChanged();
		updateDisplay();
	}

	/**
	 * Flips both the item's flag and the cell's checked state directly, so no full adapter refresh
	 * is needed for a single tap.
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			ImageItem item = items.get(position);
			if (item.isChecked()) {
				((CheckableRelativeLayout) view).setChecked(false);
				item.setChecked(false);
			} else {
				((CheckableRelativeLayout) view).setChecked(true);
				item.setChecked(true);
			}
			updateDisplay();

		}
	};

	/**
	 * Keeps the grid order; empty when nothing is checked.
	 */
	private ArrayList<ImageItem> getCheckedItemList() {
		ArrayList<ImageItem> checkItems = new ArrayList<ImageItem>();

		for (ImageItem i : items) {
			if (i.isChecked())
				checkItems.add(i);
		}

		return checkItems;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public void onPause() {
		if (adView != null) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * Hands the current list to the retained fragment so the next instance's onActivityCreated can
	 * pick it up, then stops pending image loads.
	 */
	@Override
	public void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		mWorkFragment.setImageItems(items); // save imageItems
		imageLoader.stop();
		super.onDestroy();
	}

	/**
	 * Not cancellable, so the user cannot dismiss it while the task is still running.
	 */
	public MaterialDialog getProgressDialog() {
		pd.setCancelable(false); // disabled cancel since async running
		return pd;
	}

	/**
	 * View holder kept as the tag of each cell's checkable layout.
	 */
	public static class Tag {
		public CheckableRelativeLayout layout;
		public ImageView iv, chkImage;
	}

	private class ImageAdapter extends BaseAdapter {

		private DisplayImageOptions options;

		private LayoutInflater inflater;

		private ArrayList<ImageItem> items;

		public ImageAdapter(ArrayList<ImageItem> items) {
			super();
			this.items = items;
			inflater = getActivity().getLayoutInflater();
			// A placeholder shows while loading and a stub for empty URLs; images come from
			// thumbnails and are cached in memory.
			options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_place_holder).showFromThumbnails().showEncrypted(false).showImageForEmptyUrl(R.drawable.stub)
					.cacheInMemory().build();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Replaces the backing list and redraws the grid.
		 */
		public void changeData(ArrayList<ImageItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public Object getItem(int pos) {
			return items.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// The position doubles as the id.
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			Tag tag;
			// A new cell gets a holder attached to its checkable layout; because that layout is
			// the returned view, a recycled convertView is the same layout and yields its holder
			// again through getTag.
			if (convertView == null) {
				tag = new Tag();
				View v = inflater.inflate(R.layout.gallery_cell, null);
				tag.layout = (CheckableRelativeLayout) v.findViewById(R.id.checkable);
				tag.iv = (SquareImageView) v.findViewById(com.obbemex.houseads.R.id.image);
				tag.chkImage = (ImageView) v.findViewById(R.id.check);

				ViewGroup.LayoutParams params = tag.chkImage.getLayoutParams();
				tag.chkImage.setLayoutParams(params);

				tag.layout.setTag(tag);
			} else {
				tag = (Tag) convertView.getTag();
			}

			// The check overlay shows only for checked items, and the image is loaded from a file
			// URI built from the item id.
			ImageItem item = items.get(pos);

			if (item.isChecked())
				tag.chkImage.setVisibility(View.VISIBLE);
			else
				tag.chkImage.setVisibility(View.GONE);

			// display the pictures
			imageLoader.displayImage("file://" + item.get_id(), tag.iv, options);

			return tag.layout;
		}
	}

	/**
	 * Headless fragment kept across configuration changes; it only stores the item list between
	 * one host's onDestroy and the next host's onActivityCreated.
	 */
	public static class PhotoRetainedFragment extends Fragment {
		private ArrayList<ImageItem> imageItems; // for retaining listed
													// images

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		public void setImageItems(ArrayList<ImageItem> imageItems) {
			this.imageItems = imageItems;
		}

		public ArrayList<ImageItem> getImageItems() {
			return this.imageItems;
		}
	}

	/**
	 * A simple {@link Fragment} subclass.
	 */
	public static class RetainedFragment extends Fragment {
		boolean mReady = false;

		boolean mQuiting = false;

		int mPosition;

		private MaterialDialog pd;

		private MyAsyncTask myTask;

		private PictureEncryption picEnc;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setRetainInstance(true);
		}

		/**
		 * Runs on each attach to an activity: it rebuilds the encryption helper and takes the
		 * host's dialog, and if a task is still running it rebinds and reshows that dialog.
		 */
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			picEnc = new PictureEncryption(getActivity());
			pd = ((ExtGalleryFragment) getTargetFragment()).getProgressDialog();

			// check if myTask has been created
			if (myTask != null) {
				// Async task exists
				if (myTask.getStatus() == AsyncTask.Status.RUNNING) {
					// since may be a new activity context, reset async task dialog
					pd.setTitle(getString(R.string.processing));
					pd.setContent(getString(R.string.msg_processing_picture));
					myTask.setProgressDialog(pd);
					pd.show();
				}
			}
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

		}

		/**
		 * Clearing the task's dialog keeps it from touching a dialog of a departing activity;
		 * onPostExecute then skips all UI callbacks.
		 */
		@Override
		public void onDetach() {
			if (myTask != null)
				myTask.setProgressDialog(null);
			super.onDetach();
		}

		/**
		 * Each call creates a new task and replaces the reference; the dialog is titled and bound
		 * before execute, so onPreExecute can show it.
		 */
		public void start(int total, ArrayList<ImageItem> imagePaths, String albumPath) {
			myTask = new MyAsyncTask(total, imagePaths, albumPath);
			pd.setTitle(getString(R.string.processing));
			pd.setContent(getString(R.string.msg_processing_picture));
			myTask.setProgressDialog(pd);
			myTask.execute();
		}

		/**
		 * The loop checks isCancelled before each image, so images already processed stay
		 * processed.
		 */
		public void cancelBackgroundTask() {
			if (myTask != null)
				myTask.cancel(true);
		}

		/**
		 * The varargs parameter is unused; the work list and destination come from the
		 * constructor, and the result is the number of images that encrypted successfully.
		 */
		class MyAsyncTask extends AsyncTask<ImageItem, Integer, Integer> {
			private MaterialDialog pd;

			private int index; // progress index

			private int success; // number of successful process, returned as result

			private int total;

			private ArrayList<ImageItem> imagePaths;

			private String albumPath;

			private ContentResolver cr;

			/**
			 * The content resolver comes from the application context, so it does not depend on
			 * the activity that started the task.
			 */
			public MyAsyncTask(int total, ArrayList<ImageItem> imagePaths, String albumPath) {
				this.total = total;
				this.imagePaths = imagePaths;
				this.albumPath = albumPath;
				cr = getActivity().getApplicationContext().getContentResolver();
				index = 0;
				success = 0;
			}

			public int getMax() {
				return total;
			}

			public void setProgressDialog(MaterialDialog pd) {
				this.pd = pd;
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
			}

			/**
			 * Dismisses the dialog, then refreshes the grid, marks the host as changed and shows
			 * the result, but only while a dialog is bound and the target fragment exists.
			 */
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);

				if (pd != null) {
					pd.dismiss();
					Fragment f = getTargetFragment();
					if (f != null) {
						((ExtGalleryFragment) f).refresh();
						((ExtGalleryFragment) f).markAsDirty();
						((ExtGalleryFragment) f).promptResult(result, total);
					}
				}
			}

			/**
			 * For each image: the original is removed only after encryption succeeds, and a failed
			 * removal is logged yet still counted as a success. Progress is published before the
			 * index grows, so 3 images report 0/3, 1/3 and 2/3.
			 */
			@Override
			protected Integer doInBackground(ImageItem... params) {
				// loop through all files
				for (ImageItem image : imagePaths) {
					if (isCancelled()) {
						break;
					} else {
						// encrypt image
						boolean stat = picEnc.processPicture(albumPath, image.getPath());
						if (stat) {
							// remove file from storage and db
							try {
								picEnc.removeFileFromStorageAndDatabase(cr, image.get_id());
							} catch (Exception e) {
								e.printStackTrace();
							}
							success++;
						}

						publishProgress(index);
						index++;
					}
				}
				return success;
			}

			/**
			 * Appends the count to the message, for example "(1/3)".
			 */
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if (pd != null) {
					pd.setContent(getString(R.string.msg_processing_picture) + "(" + values[0] + "/" + getMax() + ")");
				}
			}
		}
	}
}
