package com.obbemex.photoLocker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import fragments.PhotoFragment;

/**
 * Pictures of one album (extras "_id", "name", "path").
 */
public class AlbumContents extends MyFragmentActivity {

	private PhotoFragment fragment;
	// set before the camera starts, so the return from it skips the 5 s check once
	private boolean isTakePicture = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Intent i = getIntent();
		setTitle(i.getStringExtra("name"));

		FragmentManager fm = getSupportFragmentManager();
		fragment = (PhotoFragment) fm.findFragmentById(R.id.contents);
		if (fragment == null) {
			fragment = new PhotoFragment(i.getStringExtra("name"), i.getStringExtra("path"), i.getLongExtra("_id", Constants.INVALID_ID));
			fm.beginTransaction().add(R.id.contents, fragment).commit();
		}

		keepBehindPin();
	}

	public void setTakePictureIntent(boolean isTakePicture) {
		this.isTakePicture = isTakePicture;
	}

	/**
	 * super hands the fragment's own requests (camera, viewer) to it; the picker is started by the
	 * activity, so its result is handled here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PhotoFragment.SELECT_IMAGE_ACTIVITY_REQUEST_CODE && resultCode == RESULT_OK) {
			fragment.refresh();
			setResult(RESULT_OK);
		}
	}

	/**
	 * The return from the camera counts as never having left.
	 */
	@Override
	protected void onResume() {
		if (isTakePicture) {
			isTakePicture = false;
			((MyApplication) getApplication()).mLastPause = System.currentTimeMillis();
		}
		super.onResume();
	}
}
