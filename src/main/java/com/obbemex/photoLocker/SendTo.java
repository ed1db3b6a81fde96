/*
 * Receives images shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE and imports
 * them, encrypted, into a folder the user picks. onCreate resolves each shared content URI to an
 * ImageItem holding a media id and a file path. hideHelper then either stops on KitKat when a file
 * is off primary storage or opens a folder picker. The chosen or newly created folder path goes to
 * RetainedFragment, a headless retained fragment that runs MyAsyncTask and reattaches each new
 * activity's progress dialog. isImportCalled is kept in the saved state so a recreated activity
 * does not start the flow again.
 */
package com.obbemex.photoLocker;

import albums.ImageItem;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import async.MyAsyncTask;

import encryption.PictureEncryption;

import folders.CFolder;

import fragments.FolderAddDialog;
import fragments.SystemFolderSelectDialog;

import java.util.ArrayList;

import library.FileUtils;
import library.ToastUtils;

import util.Utils;

public class SendTo extends MyFragmentActivity {
    /**
     * Set once an import starts, and restored in onCreate so a rotation does not reopen the picker
     * for the same share.
     */
    private boolean isImportCalled;
    private RetainedFragment mWorkFragment;
	/**
	 * A new dialog is built for each activity instance and handed to the fragment through
	 * getProgressDialog.
	 */
	private ProgressDialog pd;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if sd card is not mounted, finish current activity
        if (!FileUtils.isWritable()) {
            // In this branch nothing else is set up, including mWorkFragment, and the activity
            // stays open until the alert's OK is pressed.
            noSdCardAlert();
        } else {
            if (!PhotoLocker.setupEncryption(this)) {
                finish();
                ToastUtils.log("Unable to setup encryption key");
            }

            pd = new ProgressDialog(this);
            
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            String action = intent.getAction();

            if (savedInstanceState != null) {
                // This must be read before the share is handled below, since it decides whether
                // the picker opens again.
                isImportCalled = savedInstanceState.getBoolean("is_called");
            }

            FragmentManager fm = getSupportFragmentManager();
            // Picker and add-folder dialogs left from a previous instance are removed. When no
            // import has started, a fresh picker with listeners for this instance is shown below.
            Fragment f = fm.findFragmentByTag("fsd");
            if (f != null) {
                fm.beginTransaction().remove(f).commit();
            }

            f = fm.findFragmentByTag("fad");
            if (f != null) {
                fm.beginTransaction().remove(f).commit();
            }

            if (!isImportCalled) {
                if (Intent.ACTION_SEND.equals(action)) {
                    // ACTION_SEND carries a single URI; without EXTRA_STREAM no picker is shown.
                    if (extras.containsKey(Intent.EXTRA_STREAM)) {
                        Uri imageUri = extras.getParcelable(Intent.EXTRA_STREAM);
                        ArrayList<ImageItem> items = getImageItems(imageUri);
                        hideHelper(items);
                    }
                } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    ArrayList<ImageItem> items = getImageItems(uris);
                    hideHelper(items);
                }
            }

            // A fragment retained from an earlier instance is reused so its running task survives;
            // otherwise a new one is added under the tag "work".
            mWorkFragment = (RetainedFragment) fm.findFragmentByTag("work");
            if (mWorkFragment == null) {
            	mWorkFragment = new RetainedFragment();
            	fm.beginTransaction().add(mWorkFragment, "work").commit();
            }
        }
    }

	private void hideHelper(ArrayList<ImageItem> items) {
		// A file outside primary storage counts as blocking only on KitKat, and other versions go
		// straight to the picker.
		if (Utils.Version.isKitkat()) {
			
			if (isSecondaryStorage(items)) {
				showKitKatFilePermissionIssueDialog();
			} else {
				folderSelection(items);
			}
			
		} else {
			folderSelection(items);
		}
	}

	private void showKitKatFilePermissionIssueDialog() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.warning);
		b.setMessage(R.string.kitkat_storage_issue);
		// Both OK and cancel end the activity, so on KitKat nothing is imported when any file is
		// on secondary storage.
		b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		b.show();
		
		
	}

	/**
	 * Returns true as soon as one item's path is not on primary storage, and false for an empty
	 * list.
	 */
	private boolean isSecondaryStorage(ArrayList<ImageItem> imageItems) {
		boolean isSecondary = false;
		
		for(ImageItem item : imageItems)
			if (!Utils.Storage.isPrimaryStorage(item.getPath())) {
				isSecondary  = true;
				break;
				
			}
			
		return isSecondary;
	}

    /**
     * No sd card alert
     */
    private void noSdCardAlert() {
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name)
                .setMessage(R.string.err_required_sd)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).show();
    }

    /**
     * Result alert
     * @param msg - message that need to be displayed
     */
    public void promptResult(String msg) {
        // The alert is not cancelable, so Done is the only way out, and it ends the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_about).setTitle(R.string.result);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }
    
	/**
	 * Sets up the shared dialog as a non-cancelable horizontal bar and returns the same instance
	 * on every call.
	 */
	public ProgressDialog getProgressDialog() {
    	pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	pd.setCancelable(false);
    	pd.setTitle(R.string.processing);
    	
    	return pd;    	
    	
    }
    
    /**
     * The path comes from the MediaStore DATA column of the first row. A missing _ID column leaves
     * the id as "-1" but still adds the item. No row or any other exception yields an empty list.
     */
    private ArrayList<ImageItem> getImageItems(Uri uri) {
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();

        ContentResolver resolver = getContentResolver();
        if (resolver != null) {
            Cursor cursor = null;
            try {
                
                cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String filename = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                        
                        String id = "-1";
                        try {
                        	id = cursor.getString(cursor
                                    .getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        } catch (Exception e) {
							e.printStackTrace();
						}
                        
                        ImageItem item = new ImageItem(id, filename);
                        imageItems.add(item);
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return imageItems;
    }

    private ArrayList<ImageItem> getImageItems(ArrayList<Uri> uris) {
        ArrayList<ImageItem> imageItems = new ArrayList<ImageItem>();
        // Each item is looked up on its own, so one that fails leaves the others in the list.
        for (Uri uri : uris) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor.moveToFirst()) {
                    String filename = cursor.getString(cursor
                            .getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                    // As in the single-URI lookup, a missing _ID keeps "-1" while the path is
                    // still recorded.
                    String id = "-1";
                    try {
                    	 id = cursor.getString(cursor
                                 .getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                    } catch (Exception e) {
						e.printStackTrace();
					}
                   
                    ImageItem item = new ImageItem(id, filename);
                    imageItems.add(item);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return imageItems;
    }

    private void folderSelection(final ArrayList<ImageItem> imageItems) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag("fsd");
        // Any earlier picker is removed first, so at most one "fsd" dialog is shown.
        if (f != null) {
            fm.beginTransaction().remove(f).commit();
        }
        
        SystemFolderSelectDialog fsd = new SystemFolderSelectDialog(-1L, getString(R.string.select_folder));
        fsd.setFolderListener(new SystemFolderSelectDialog.onSetFolderListener() {            
            @Override
            public void setFolder(CFolder folder) {
                // The picked folder and a newly created one both lead to importPicturesToFolder
                // with the same item list.
                importPicturesToFolder(imageItems, folder.getPath());
            }

            @Override
            public void createFolder() {
                FolderAddDialog fad = new FolderAddDialog();
                fad.setOnFinishListener(new FolderAddDialog.onFinish() {
                    
                    @Override
                    public void onFinishCalled(String folderPath) {
                        importPicturesToFolder(imageItems, folderPath);
                    }

                    @Override
                    public void onFinishCalled(String folderPath, long albumId) {}

                    // Cancelling the add-folder dialog closes the whole activity rather than
                    // returning to the picker.
                    @Override
                    public void onFinishCalled() {
                        finish();
                    }

					@Override
					public void onFinishFolderName(String folderName) {
					}

                });
                fad.show(getSupportFragmentManager(), "fad");
            }

            @Override
            public void onCancel() {
				// Cancelling the picker ends the activity without importing anything.
				finish();
            }
        });
        fsd.show(getSupportFragmentManager(), "fsd");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so the next instance's onCreate skips handling the same share again.
        outState.putBoolean("is_called", isImportCalled);
    }

    /**
     * import pictures to a selected secured folder
     */
    private void importPicturesToFolder(final ArrayList<ImageItem> selectedPics,
            final String folderPath) {
    	// Set before the task starts, so a recreation during the import does not reopen the
    	// picker.
    	isImportCalled = true;
		// The list size is passed as the total, which becomes the progress bar's maximum in start.
		mWorkFragment.start(selectedPics.size(), selectedPics, folderPath);
    }
    
    /**
     * setRetainInstance keeps myTask and picEnc alive across configuration changes. pd is fetched
     * again from each new activity in onActivityCreated.
     */
    public static class RetainedFragment extends Fragment {
    	private PictureEncryption picEnc;
        ProgressDialog pd;
        private MyAsyncTask myTask;
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
        
        @Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			
			 // Encryption must be set up before PictureEncryption is built from the activity.
			 if (!PhotoLocker.setupEncryption(getActivity())) {
				Toast.makeText(getActivity(), getString(R.string.err_key_failure), Toast.LENGTH_SHORT).show();
				getActivity().finish();
			}

	        // A new picEnc is built for each attached activity, while a running task keeps the
	        // instance it was given in start.
	        picEnc = new PictureEncryption(getActivity());
	        
			SendTo activity = (SendTo) getActivity();
			pd = activity.getProgressDialog();

			// After a rotation mid-import, the new activity's dialog gets the task's maximum and
			// is attached to the running task so progress stays visible.
			if (myTask != null
					&& myTask.getStatus() == AsyncTask.Status.RUNNING) {
				pd.setMessage(getString(R.string.msg_processing_picture));
				pd.setMax(myTask.getMax());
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
        	// Drops the task's dialog reference so it stops updating a dialog belonging to an
        	// activity that is going away.
        	if (myTask != null)
        		myTask.setProgressDialog(null);
        	super.onDetach();
        }
        
        
        public void start(int total, ArrayList<ImageItem> imageItems, String albumPath) {
        	myTask = new MyAsyncTask(getActivity().getContentResolver(), picEnc, total, imageItems, albumPath, 
        			new MyAsyncTask.OnCompleted() {
						
						@Override
						public void onCompleted(int total, String albumPath, int result) {
							// The callback may run while no activity is attached, and the result
							// prompt is then skipped.
							if (getActivity() != null) {
								// The message is formatted with the result, the total and the
								// folder path, in that order.
								String s = getActivity().getString(R.string.msg_import_result, result, total, albumPath);
								((SendTo) getActivity()).promptResult(s);
							}
							
						
			}
			
		});
			// pd is taken from the activity in onActivityCreated, so start must only be called
			// after the fragment is attached.
			pd.setMessage(getString(R.string.msg_processing_picture));
			pd.setMax(total);
			myTask.setProgressDialog(pd);
			myTask.execute();
        }
        
    }
}
