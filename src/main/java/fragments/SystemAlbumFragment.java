/*
 * Shows the hidden albums stored in the database as a grid and lets the user open, add, unhide
 * (export), delete or rename them. Every user action goes through callSetting, which either posts
 * the action to the main-thread handler or hands it to a password dialog when the "mLockFolder"
 * preference is on. Exports and deletions run as AsyncTasks owned by RetainedFragment, which
 * survives activity recreation and re-attaches to the progress dialog of whichever
 * SystemAlbumFragment is current. When a task finishes it calls back into this fragment through
 * its target fragment to refresh the grid, remove a deleted folder and show a result dialog. The
 * grid's data is re-read from DbAdapter in setupAlbums, in refresh and on every resume.
 */
package fragments;

import adapter.AlbumAdapter;

import albums.ImageItem;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdView;
import com.obbemex.houseads2.library.store.StoreManager;
import com.obbemex.photoLocker.AlbumContents;
import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.Constants;
import com.obbemex.photoLocker.MyFragment;
import com.obbemex.photoLocker.R;
import com.obbemex.photoLocker.Settings;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import database.DbAdapter;

import encryption.PictureEncryption;

import folders.CFolder;

import it.sephiroth.android.library.floatingmenu.FloatingActionItem;
import it.sephiroth.android.library.floatingmenu.FloatingActionMenu;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

import library.AdsHelper;
import library.FileUtils;
import library.ToastUtils;

import util.DialogHelper;
import util.MDialogHelper;
import util.ThemeResolver;
import util.UpgradeHelper;
import util.Utils;

public class SystemAlbumFragment extends MyFragment {

	/**
	 * Request code for opening an album's contents; onActivityResult matches it but takes no
	 * action.
	 */
	public static final int START_PHOTO_CONTENTS_CODE = 999;
	private static final int START_SETTING_CONTENTS_CODE = 998;	
	private static final String TAG_HELP = "TAG_HELP";
	private static final String TAG_RENAME_FOLDER = "TAG_RENAME_FOLDER";
	/**
	 * Password dialog created by callSetting; any earlier one under tag "cpd" is removed before a
	 * new one is shown.
	 */
	private PasswordDialog cpd;			
	private FolderAddDialog fad;
	private View mView;	
	private AlbumAdapter adapter;
	private ImageLoader imageLoader;
	private Handler handler;	
	/**
	 * Shared progress dialog, built once in onCreate and handed to RetainedFragment through
	 * getProgressDialog.
	 */
	private MaterialDialog pd;			
	private FolderOptionDialog fd;	
	private DbAdapter dbAdapter;
	ArrayList<CFolder> cFolders;
	private GridView albumGrid;
	private FloatingActionMenu mFloatingMenu;
	private AdView adView;
	/**
	 * Found or created under tag "work" in onActivityCreated; unhide and deleteAlbum hand their
	 * work to it.
	 */
	private RetainedFragment mWorkFragment; 

	/**
	 * Adds no view and is kept across activity recreation, so the export and delete tasks it holds
	 * keep running while the host fragment is rebuilt.
	 */
	public static class RetainedFragment extends Fragment{

		int mPosition;
		boolean mReady = false;
	    boolean mQuiting = false;
	    MaterialDialog pd;
		/**
		 * Built in onActivityCreated with the current activity; MyAsyncTask uses it to decrypt
		 * each picture.
		 */
		private PictureEncryption picEnc;
		private MyAsyncTask myTask;
		private DeleteAsyncTask deleteTask;
	    
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);	       
	        // A retained instance is not destroyed on recreation, so myTask and deleteTask still
	        // point at the running tasks afterwards.
	        setRetainInstance(true);	       
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	        // Runs after every re-attach: the encryption helper is rebuilt with the new activity,
	        // and the dialog is taken from the new host so progress appears in the live window.
	        picEnc = new PictureEncryption(getActivity());
	        pd = ((SystemAlbumFragment)getTargetFragment()).getProgressDialog();
	        // A still-running export gets the new dialog, with its text and maximum restored and
	        // the dialog shown again; a finished task is left alone.
	        if(myTask!=null){
	        	if(myTask.getStatus()==AsyncTask.Status.RUNNING){
			        pd.setContent(getString(R.string.msg_exporting_picture));
			        pd.setMaxProgress(myTask.getMax());
			        myTask.setProgressDialog(pd);
					pd.show();
	        	}
	        }
	        // Same recovery for a running delete; the two checks are independent.
	        if(deleteTask!=null){
	        	if(deleteTask.getStatus()==AsyncTask.Status.RUNNING){
			        pd.setContent(getString(R.string.msg_deleting_picture));
			        pd.setMaxProgress(deleteTask.getMax());
			        deleteTask.setProgressDialog(pd);
					pd.show();
	        	}
	        }
	        
	    }
	    
	    @Override
	    public void onDestroy() {	        
	        super.onDestroy();
	    }
	    
	    @Override
	    public void onDetach() {
	    	// Tasks check their dialog for null before updating or dismissing it, so clearing it
	    	// here stops them touching the dialog of the activity being detached.
	    	if(myTask!=null){
	    		myTask.setProgressDialog(null);
	    	}
	    	if(deleteTask!=null){
	    		deleteTask.setProgressDialog(null);
	    	}
	        super.onDetach();
	    }	    	  
	    
	    /**
	     * Needs pd, which is set only in onActivityCreated; any earlier delete task reference is
	     * replaced.
	     */
	    public void startDelete(int total, ArrayList<ImageItem> imagePaths, String albumPath, CFolder folder){
	        deleteTask = new DeleteAsyncTask(total, imagePaths, albumPath,folder);	        
	        pd.setContent(getString(R.string.msg_deleting_picture));
	        pd.setMaxProgress(total);
	        deleteTask.setProgressDialog(pd);
	        deleteTask.execute();
	    }
	    
	    /**
	     * total becomes the dialog maximum and appears in the final "x of total" message.
	     */
	    public void start(int total, ArrayList<ImageItem> imagePaths, String albumPath){
	        myTask = new MyAsyncTask(total, imagePaths, albumPath);	        
	        pd.setContent(getString(R.string.msg_exporting_picture));
	        pd.setMaxProgress(total);
	        myTask.setProgressDialog(pd);
	        myTask.execute();
	    }	    
	
	    /**
	     * Reuses the export task's fields and its onPreExecute, which shows the dialog, but
	     * deletes files instead of decrypting them; its own index shadows the parent's private
	     * one.
	     */
	    class DeleteAsyncTask extends MyAsyncTask{
	    	private CFolder folder;
	    	private int index;
			public DeleteAsyncTask(int total,
					ArrayList<ImageItem> imagePaths, String albumPath, CFolder folder) {
				super(total, imagePaths, albumPath);
				this.folder = folder;
				index=0;
			}
			
			@Override
			protected void onPostExecute(Integer result) {
				if(pd!=null){
	            	pd.dismiss();
	            	Fragment f=getTargetFragment();
	            	if(f!=null){
	            		((SystemAlbumFragment)f).delete(folder);
	            		((SystemAlbumFragment)f).refresh();
	            		String s=getString(R.string.msg_deleted_result, result, super.total);
	            		((SystemAlbumFragment)f).promptResult(s);	            		
	            	}
	            }			
			}

			@Override
			protected Integer doInBackground(ImageItem... params) {
				int success=0;
				for(ImageItem image:super.imagePaths){		        	
		        	File f=new File(image.getPath());
		        	if(f.exists()){		        		
		        		f.delete();		        		
		        	}
		        	File f1=new File(image.getThumbPath());
		        	if(f1.exists()){		        		
		        		f1.delete();		        		
		        	}
		        	// An item counts once its picture is gone, so pictures that could not be
		        	// deleted are left out of the reported count.
		        	if(!f.exists()) success++;
		        	index++;
		        	publishProgress(index);
		        }
				return success;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if(pd!=null){
					pd.setProgress(values[0]);
				}
			}	    	
	    }
	    
	    /**
	     * Export task: decrypts each picture into albumPath and returns how many succeeded.
	     */
	    class MyAsyncTask extends AsyncTask<ImageItem, Integer, Integer>{
	    	private int total;	      				
			private ArrayList<ImageItem> imagePaths;			
			MaterialDialog pd;
			private String albumPath;

			public int getMax(){
				return total;
			}
			
			/**
			 * Called by start, by the re-attach path in onActivityCreated, and with null from
			 * onDetach.
			 */
			public void setProgressDialog(MaterialDialog pd){
				this.pd=pd;
			}
			private int index;
			public MyAsyncTask(int total, ArrayList<ImageItem> imagePaths, String albumPath){									
				this.total = total;				
				this.imagePaths = imagePaths;
				this.albumPath = albumPath;
				index=0;
				success=0;
			}
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				// pd must be non-null here; start sets it before execute.
				pd.show();
			}
		
			@Override
			protected void onPostExecute(Integer result) {
				super.onPostExecute(result);
				if(pd!=null){
	            	pd.dismiss();
	            	Fragment f=getTargetFragment();
	            	if(f!=null){
	            		((SystemAlbumFragment)f).refresh();
	            		String s=getString(R.string.msg_exported_result, result,
								total, albumPath);
	            		((SystemAlbumFragment)f).promptResult(s);	            		
	            	}
	            }
				Utils.Media.sendScanMediaBroadcast(getActivity(), albumPath);
			}
			/**
			 * Reset to zero in the constructor; counts pictures for which decryptPicture returned
			 * true.
			 */
			private int success;

			@Override
			protected Integer doInBackground(ImageItem... params) {				
				for(ImageItem image:imagePaths){		        	
		        	boolean stat=picEnc.decryptPicture(albumPath,image.getPath());
		        	if(stat){
		        		success++;
		        	}
		        	publishProgress(index);
		        	index++;
		        }			
				return success;
			}
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				super.onProgressUpdate(values);
				if(pd!=null){
	    			pd.setProgress(values[0]);
	    		}
			}	                  	
	    }	
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);		
		imageLoader = ImageLoader.getInstance(getActivity());
		pd = MDialogHelper.getBuilder(getActivity())				
				.progress(false, 100, true)
				.build();
		handler = new Handler();
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		// setup needs mView, so inflation must come first.
		mView = inflater.inflate(R.layout.album_layout, null);		
		setup();
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {		
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getActivity().getSupportFragmentManager();
		
        // find the retained fragment on activity restarts
		mWorkFragment=(RetainedFragment)fm.findFragmentByTag("work");
        if (mWorkFragment==null) {
        	mWorkFragment = new RetainedFragment();
        	mWorkFragment.setTargetFragment(this, 0);
            fm.beginTransaction().add(mWorkFragment, "work").commit();
        }		
	}

	/**
	 * Makes the dialog non-cancelable and sets its title on every call, so a running task cannot
	 * be dismissed by the user.
	 */
	public MaterialDialog getProgressDialog(){		
		pd.setCancelable(false);
		pd.setTitle(getString(R.string.processing));
		return pd;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		Fragment f;
		f = getActivity().getSupportFragmentManager().findFragmentByTag("fd");
		if (f != null) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(f).commit();
		}
		f = getActivity().getSupportFragmentManager().findFragmentByTag(
				TAG_RENAME_FOLDER);
		if (f != null) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(f).commit();
		}	
	}	

	/**
	 * Wires the grid, loads the albums, hides or starts ads depending on the build version, and
	 * builds a floating button whose single item opens the add-folder dialog.
	 */
	private void setup(){		
		albumGrid = (GridView)mView.findViewById(R.id.albumGrid);
		albumGrid.setOnItemClickListener(mOnItemClickListener);
		
		dbAdapter = DbAdapter.getSingleInstance();
		
		setupAlbums();
		
		/* ads part */
		LinearLayout container = (LinearLayout)mView.findViewById(R.id.rootView); 	   
		adView = (AdView) mView.findViewById(R.id.adView);
    	if(Constants.VER==StoreManager.VERSION.PRO){
    		container.removeView(adView);    		
    	}else{
    		AdsHelper.initialiseAds(getActivity(), adView);
    	}		
		
    	// Id 1 must match the case in the floating menu's click listener below.
    	FloatingActionItem item1 = new FloatingActionItem.Builder(1)
		.withResId(R.drawable.ic_add_folder)
		.withDelay(0)
		.withColorNormal(ThemeResolver.getAttributes(getActivity(),R.attr.md_fab_normal))
		.withColorPressed(ThemeResolver.getAttributes(getActivity(),R.attr.md_fab_pressed))
		.withPadding(R.dimen.float_action_item_padding)
		.build();
		
		FloatingActionMenu.Builder builder = new FloatingActionMenu.Builder(getActivity())
		.withScrollDelegate(new FloatingActionMenu.AbsListViewScrollDelegate(albumGrid))
	    .withThreshold(R.dimen.float_action_threshold)
	    .withGap(R.dimen.float_action_item_gap)
	    .withHorizontalPadding(R.dimen.float_action_h_padding)
	    .withVerticalPadding(R.dimen.float_action_v_padding)
	    .withGravity(10)
	    .withDirection(FloatingActionMenu.Direction.Horizontal)				
	    .animationDuration(200)
	    .visible(true)
	    .animationInterpolator(new AccelerateDecelerateInterpolator());		
		
		builder.addItem(item1);
		
		mFloatingMenu = builder.build();
		mFloatingMenu.setOnItemClickListener(new FloatingActionMenu.OnItemClickListener() {
			@Override
			public void onItemClick(FloatingActionMenu menu, int id) {
				switch (id) {
					case 1:
						callSetting(addFolderRunnable);
						break;
					default:
						break;
				}
			}
		});				
	}
		
	/**
	 * Opens a name dialog prefilled with the current name and applies the new name on finish.
	 */
	private void rename(final CFolder folder){
		fad = new FolderAddDialog(FolderAddDialog.MODE.GET_MODE, folder.getName());
		fad.setOnFinishListener(new FolderAddDialog.onFinish(){

			@Override
			public void onFinishCalled(String folderPath) {				
			}

			@Override
			public void onFinishCalled() {				
			}

			@Override
			public void onFinishFolderName(String folderName) {
				// A null or unchanged name does nothing except close the dialog.
				if(folderName!=null && !folderName.equals(folder.getName())){
					String path = Common.getFullPath(folderName);
					
					// The directory is renamed on disk first; the folder object and its database
					// row are updated only if that rename succeeded, so the stored path stays
					// valid when it fails.
					if(!FileUtils.isFolderExists(path)){
						File fold = new File(folder.getPath());
						if(fold.renameTo(new File(path))){
							folder.setName(folderName);
							folder.setPath(path);							
							dbAdapter.saveFolder(folder);
							refresh();
						}else{
							ToastUtils.show(getActivity(),getString(R.string.err_rename_fail));
						}
					}else{
						ToastUtils.show(getActivity(),getString(R.string.err_folder_exists));
					}					
				}				
				// Runs on every outcome, including both error toasts.
				fad.dismiss();
			}

			@Override
			public void onFinishCalled(String folderPath, long id) {									
			}
			
		});
		fad.show(getActivity().getSupportFragmentManager(), TAG_RENAME_FOLDER);
	}
	
	/**
	 * Builds image items, with thumbnail paths, from the files in the album's directory, then asks
	 * where to export them.
	 */
	private void unhideAlbum(final CFolder folder){		
		String albumPath = folder.getPath();
		File[] f = FileUtils.listFiles(albumPath);
		ArrayList<ImageItem> imageItems = PhotoFragment.convertFilesToImageItemsWithThumbs(folder.getPath(), f);
		folderSelect(imageItems);		
	}

	
	/**
	 * The chosen path is used only if writable; with the check box set it is also saved as
	 * "mDefaultLocation" before the export starts. An unwritable path only shows a toast.
	 */
	private void folderSelect(final ArrayList<ImageItem> imageItems){
		fd = new FolderOptionDialog();
		fd.setDialogListener(new FolderOptionDialog.DialogListener(){
			@Override
			public void onPositiveButtonClick(String path, boolean check) {					
				if(FileUtils.checkIfFolderWritable(path)){						
					if(check){
						SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(SystemAlbumFragment.this.getActivity());
						sp.edit().putString("mDefaultLocation", path).commit();
					}
					unhide(imageItems, path);
				}else{
					ToastUtils.show(getActivity(), R.string.err_folder_not_writable);
				}				
			}				
		});
		fd.show(getActivity().getSupportFragmentManager(), "fd");			
	}	
			
	/**
	 * Handing the export to the retained fragment keeps it running across rotation; the list size
	 * becomes the progress maximum.
	 */
	private void unhide(ArrayList<ImageItem> imageItems, final String exportPath){				
		
		mWorkFragment.start(imageItems.size(), imageItems, exportPath);
	}

	/**
	 * Depth-first: children are deleted before their directory, because File.delete fails on a
	 * non-empty directory. Failed deletions are ignored.
	 */
	private void DeleteRecursive(File fileOrDirectory) {
		if(fileOrDirectory.isDirectory()) {
			for (File child : fileOrDirectory.listFiles()) {
				DeleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}	

	/**
	 * After confirmation the picture files are deleted by the task; the directory and database row
	 * are removed later by delete(), called from the task's onPostExecute.
	 */
	private void deleteAlbum(final CFolder folder){
		DialogHelper.promptQuestionDialog(getActivity(),
			R.string.delete_confirmation,
			R.string.delete_confirmation_ask, R.string.cancel,
			R.string.delete, new DialogHelper.OnDialogStatusChange() {

				@Override
				public void onStatusChange(boolean isConfirmed) {
					if (isConfirmed) {
						String albumPath = folder.getPath();
						File[] f = FileUtils.listFiles(albumPath);
						ArrayList<ImageItem> imageItems = PhotoFragment.convertFilesToImageItemsWithThumbs(folder.getPath(), f);
						mWorkFragment.startDelete(imageItems.size(), imageItems, folder.getPath(), folder);
					}
				}
		});
	}	
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode){						
			case START_PHOTO_CONTENTS_CODE:
				break;
		}
	}	
	
	/**
	 * Wraps a folder so opening it can be deferred through callSetting.
	 */
	class StartPhotoGalleryRunnable implements Runnable{

		private CFolder folder;
		public StartPhotoGalleryRunnable(CFolder cfolder) {
			this.folder = cfolder;
		}

		@Override
		public void run() {
			StartPhotoGalleryRunnable(this.folder);
		}
	}
	
	/**
	 * Passes the folder's id, name and path as extras and starts the activity through the host
	 * activity.
	 */
	private void StartPhotoGalleryRunnable(CFolder cfolder) {
		Intent i = new Intent(getActivity(), AlbumContents.class);
		i.putExtra("_id", cfolder.get_id());
		i.putExtra("name", cfolder.getName());
		i.putExtra("path", cfolder.getPath());
		getActivity().startActivityForResult(i,START_PHOTO_CONTENTS_CODE);
	}

	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {			

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {			
			// Taps outside any item are ignored; the adapter's items are CFolder objects.
			if(pos!=AdapterView.INVALID_POSITION){
				CFolder cfolder = (CFolder) parent.getAdapter().getItem(pos);
				callSetting(new StartPhotoGalleryRunnable(cfolder));					
			}
		}
	};	

	@Override
	public void onPause() {
		if(adView!=null){
			adView.pause();
		}
		
		Fragment f;
		// A pending password dialog is removed on pause, so it is not left over when the screen
		// returns.
		f = getActivity().getSupportFragmentManager().findFragmentByTag("cpd");
		if (f != null) {
			getActivity().getSupportFragmentManager().beginTransaction()
					.remove(f).commit();
		}		
		super.onPause();
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adView!=null){
			adView.resume();
		}		
		// Re-reads folders from the database on every resume, so the grid reflects changes made
		// while paused.
		refresh();
	}

	@Override
	public void onDestroy() {
		if(adView!=null){
			adView.destroy();
		}
		super.onDestroy();
		imageLoader.stop();
		System.gc();
	}
	
	/**
	 * Loads folders from the database and wraps AlbumAdapter in a one-second alpha fade-in for the
	 * grid.
	 */
	private void setupAlbums(){		
		cFolders = dbAdapter.getFolderArrays();
		
		AlphaInAnimationAdapter animationAdapter = null;
		try {
			adapter = new AlbumAdapter(getActivity(),
					cFolders,imageLoader,mOnAlbumCallbacks);
			
			animationAdapter = new AlphaInAnimationAdapter(adapter);
			animationAdapter.setAbsListView(albumGrid);
			animationAdapter.getViewAnimator().setAnimationDurationMillis(1000);
		
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}		

		// The stub replaces itself when inflated, so later lookups return null; the check keeps
		// the empty view from being inflated twice.
		ViewStub vs=(ViewStub)mView.findViewById(R.id.empty);
		if(vs!=null){
			View v = vs.inflate();
			albumGrid.setEmptyView(v);
		}
		
		albumGrid.setAdapter(animationAdapter);	
	}
	
	/**
	 * Called by AlbumAdapter with the tapped view and its folder.
	 */
	public interface AlbumCallbacks {
		public void onItemClick(View v, CFolder folder);	
	}

	private AlbumCallbacks mOnAlbumCallbacks = new AlbumCallbacks() {
		@Override
		public void onItemClick(View v, CFolder folder) {			
			callSetting(new ShowAlbumRunnable(folder, v));
			
		}
	};

	/**
	 * Keeps the tapped view so the popup menu can be anchored to it after a deferred run.
	 */
	public class ShowAlbumRunnable implements Runnable{
		private CFolder folder;
		private View view;
		public ShowAlbumRunnable(CFolder folder, View v) {
			this.folder = folder;
			this.view = v;
		}

		@Override
		public void run() {
			showAlbum(view,folder);			
		}
	}	
	
	/**
	 * Needs adapter, which setupAlbums creates.
	 */
	public void refresh(){
		cFolders = dbAdapter.getFolderArrays();
		adapter.changeData(cFolders);		
	}
	
	/**
	 * Any existing add dialog is removed first, so at most one exists under this tag.
	 */
	private Runnable addFolderRunnable = new Runnable(){

		@Override
		public void run() {
			Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(TAG_ALBUM_ADD);
			if(f!=null){
				getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
		
			AddFolderDialog albumAdd = new AddFolderDialog();
			albumAdd.show(getActivity().getSupportFragmentManager(),TAG_ALBUM_ADD);
		}
		
	};
	
	private static final String TAG_ALBUM_ADD = "TAG_ALBUM_ADD";
	
	/**
	 * Unlike the album screen, Settings is started through the fragment's own
	 * startActivityForResult.
	 */
	private Runnable startSettingRunnable = new Runnable(){

		@Override
		public void run() {						
			Intent i = new Intent(getActivity(), Settings.class);			
			startActivityForResult(i,START_SETTING_CONTENTS_CODE);
		}		
	};		
	
	// Runs the action right away, or after password verification when folder lock is on
	private void callSetting(Runnable r){		
        // The lock preference defaults to false. Otherwise the runnable is posted to the
        // main-thread handler and runs after the current event finishes, not inline.
        if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mLockFolder", false)){			
			Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("cpd");
			if(f!=null){
				getActivity().getSupportFragmentManager().beginTransaction().remove(f).commit();
			}
			cpd = new PasswordDialog(PasswordDialog.MODE.VERIFY_MODE, r);
			cpd.show(getActivity().getSupportFragmentManager(), "cpd");			
		}else{
			handler.post(r);
		}           
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {			
		switch(item.getItemId()){
			case R.id.upgrade:{
				showUpgrade();
				break;
			}
			case R.id.setting: {
				callSetting(startSettingRunnable);			
				break;
			}						
			case R.id.help:{
				showHelp();
				break;
			}			
		}
		return super.onOptionsItemSelected(item);
	}	

	/**
	 * Public entry that opens Settings through the same password check as the menu item.
	 */
	public void startSettingRunnable(){	
		callSetting(startSettingRunnable);
	}
	
	public void showUpgrade(){
		UpgradeHelper.showUpgradeScreen(getActivity());
	}
	
	/**
	 * A leftover help dialog is removed before a new one is shown.
	 */
	public void showHelp(){
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment f = fm.findFragmentByTag(TAG_HELP);
		if(f!=null){
			fm.beginTransaction().remove(f).commit();
		}		
		HelpDialog hd = new HelpDialog(false);
		hd.show(getActivity().getSupportFragmentManager(), TAG_HELP);
	}
	
	/**
	 * Directory and database row are removed only while the directory exists; if it is already
	 * gone the row stays.
	 */
	public void delete(CFolder folder){
		File f=new File(folder.getPath());
		if(f.exists()){
			DeleteRecursive(f);		
			dbAdapter.deleteFolder(folder.get_id());
		}
	}

	/**
	 * Result dialog with a single "done" button; its callback only defers to the default
	 * behaviour.
	 */
	private void promptResult(String msg) {
		MaterialDialog.Builder builder = MDialogHelper.getBuilder(getActivity());
		builder.iconRes(R.drawable.ic_about).title(R.string.result);		
        builder.content(msg);
        builder.positiveText(R.string.done);        
        builder.callback(new MaterialDialog.ButtonCallback() {
        	@Override
            public void onPositive(MaterialDialog dialog) {            	
                super.onPositive(dialog);            	
            }
        });
        builder.show();
	}

	/**
	 * Popup anchored to the tapped album; the listener returns false for every item.
	 */
	private void showAlbum(View v, final CFolder cFolder){
		PopupMenu popup = new PopupMenu(getActivity(), v);
	    popup.getMenuInflater().inflate(R.menu.album_menu, popup.getMenu());
	    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
	        @Override
	        public boolean onMenuItemClick(MenuItem item) {
	        	switch(item.getItemId()){
		        	case R.id.unhide:{
		        		unhideAlbum(cFolder);
		        		break;
		        	}
		        	case R.id.delete:{
		        		deleteAlbum(cFolder);	
		        		break;
		        	}
		        	case R.id.rename:{
		        		rename(cFolder);
		        		break;
		        	}		        	
	        	}
	            return false;
	        }
	    });
	    popup.show();
	}	
}
