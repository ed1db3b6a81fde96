package com.obbemex.photoLocker;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.Menu;

import database.DbAdapter;

import folders.CFolder;

import fragments.AddFolderDialog;
import fragments.HelpDialog;
import fragments.PasswordDialog;
import fragments.SystemAlbumFragment;

import library.FileUtils;
import library.ToastUtils;

/**
 * Main screen: the album grid. Menu items are handled by SystemAlbumFragment.
 */
public class PhotoLocker extends MyFragmentActivity implements AddFolderDialog.onFinish, PasswordDialog.OnSetPassword {

	/**
	 * Puts the stored key into Common.SECRET_KEY; false when no key has been stored.
	 */
	public static boolean setupEncryption(Context context) {
		Common.SECRET_KEY = null;
		try {
			Common.getKey(context);
			return true;
		} catch (ResultErrorException e) {
			return false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.contents, new SystemAlbumFragment()).commit();
			if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.PREFS_DONOT_SHOW, false)) {
				HelpDialog.showStartingHelp(this);
			}
		}

		keepBehindPin();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Creates the album as FolderAddDialog does: folder, its thumbs folder and a table row.
	 */
	@Override
	public void onFinishFolderName(DialogFragment mDialog, String folderName) {
		String path = Common.getFullPath(folderName);
		if (FileUtils.isFolderExists(path)) {
			ToastUtils.show(this, R.string.err_folder_exists);
		} else if (FileUtils.createFolder(path)) {
			FileUtils.createFolder(Common.getThumbsPath(path));
			DbAdapter.getSingleInstance().createFolder(new CFolder(0L, folderName, path, false));
			mDialog.dismiss();
			((SystemAlbumFragment) getSupportFragmentManager().findFragmentById(R.id.contents)).refresh();
		} else {
			ToastUtils.show(this, R.string.err_create_fail);
		}
	}

	/**
	 * The folder lock's PIN dialog: the right PIN closes it and runs the action it carries.
	 */
	@Override
	public void setStatus(DialogFragment dialog, boolean pass, Runnable r) {
		if (pass) {
			dialog.dismiss();
			r.run();
		} else {
			ToastUtils.show(this, R.string.err_wrong_password);
		}
	}

	@Override
	public void setStatus(boolean pass) {}

	@Override
	public void setPassword(String pass) {}

	@Override
	public void onDismiss() {}

	@Override
	public void onChangeEmailRecently() {}
}
