package com.obbemex.photoLocker;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import fragments.SDFolderSelectDialog;

public class FolderSelectionActivity extends MyFragmentActivity {
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		
		String startPath = Environment.getExternalStorageDirectory().getPath();
		SDFolderSelectDialog fd = new SDFolderSelectDialog(startPath, SelectionMode.MODE_OPEN, true);
		fd.setFolderListener(new SDFolderSelectDialog.FolderListener() {
			
			@Override
			public void OnFolderSelectedListener(String path) {
				if (path != null) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(FolderSelectionActivity.this);
					sp.edit().putString("mDefaultLocation", path).commit();
					setResult(RESULT_OK);
				}
				
				finish();
			}
			
			@Override
			public void OnDialogDismiss() {
				finish();
			}
		});
		fd.show(getSupportFragmentManager(), "fd");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		((MyApplication)getApplication()).mLastPause = System.currentTimeMillis();
	}
}
