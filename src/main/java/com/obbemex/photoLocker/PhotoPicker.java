package com.obbemex.photoLocker;

import albums.AlbumsProvider;

import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.widget.ArrayAdapter;

import fragments.ExtGalleryFragment;

/**
 * Gallery albums in the action bar's list; the chosen one is shown by ExtGalleryFragment.
 * Started with BaseColumns._ID = the album the pictures are hidden into by default.
 */
public class PhotoPicker extends MyFragmentActivity implements ActionBar.OnNavigationListener {

	private AlbumsProvider.BucketEntry[] albums;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		albums = new AlbumsProvider("image").getAlbums(this);
		// getAlbums gives null when the media provider returns no cursor
		if (albums == null) albums = new AlbumsProvider.BucketEntry[0];

		ActionBar ab = getSupportActionBar();
		ab.setDisplayShowTitleEnabled(false);
		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ab.setListNavigationCallbacks(new ArrayAdapter<AlbumsProvider.BucketEntry>(ab.getThemedContext(),
				android.R.layout.simple_spinner_dropdown_item, albums), this);

		keepBehindPin();
	}

	@Override
	public boolean onNavigationItemSelected(int position, long id) {
		AlbumsProvider.BucketEntry album = albums[position];
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.contents);
		if (f == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.contents, new ExtGalleryFragment(album.bucketId, album.bucketName)).commit();
		} else if (!((ExtGalleryFragment) f).isMatch(album.bucketId)) {
			((ExtGalleryFragment) f).setAlbum(album.bucketId, album.bucketName);
		}
		return true;
	}

	public long getDefaultFolderId() {
		return getIntent().getLongExtra(BaseColumns._ID, Constants.INVALID_ID);
	}

	public void markAsDirty() {
		setResult(RESULT_OK);
	}
}
