/*
 * Opens a folder picker that starts at the external storage root. When a folder is chosen, it
 * saves the path in the default preferences under mDefaultLocation and returns RESULT_OK. A
 * dismissal or a null choice finishes with RESULT_CANCELED, the Activity default.
 */
package com.obbemex.photoLocker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import fragments.SDFolderSelectDialog;

public class FolderSelectionActivity extends MyFragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String startPath = Environment.getExternalStorageDirectory().getPath();
		SDFolderSelectDialog fd = new SDFolderSelectDialog(startPath, SelectionMode.MODE_OPEN, true);
		fd.setFolderListener(new SDFolderSelectDialog.FolderListener() {
			
			@Override
			public void onFolderSelected(String path) {
				if (path != null) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FolderSelectionActivity.this);
					// commit() writes synchronously, so the value is stored before finish() hands
					// the result back.
					sp.edit().putString("mDefaultLocation", path).commit();
					setResult(RESULT_OK);
				}
				
				finish();
			}
			
			@Override
			public void onDialogDismiss() {
				finish();
			}
		});
		fd.show(getSupportFragmentManager(), "fd");
	}
	
	@Override
	protected void onPause() {
		// Stamps MyApplication.mLastPause on both pause and resume, so the field holds the time of
		// the latest visibility change.
		super.onPause();
		
		((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
	}
}
