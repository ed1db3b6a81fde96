package database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obbemex.photoLocker.MyApplication;

import comparator.MyComparator;

import folders.CFolder;

import java.util.ArrayList;
import java.util.Collections;

public class DbAdapter {

	private SQLiteDatabase db;
	private static DbAdapter dbAdapter;

	/**
	 * Holds all the tables contained inside this database
	 */
	public static final String TABLE_USER = "user", TABLE_FOLDER = "folder";

	public static final String[] FOLDER_PROJECTION_MAP = new String[] {
			"_id", "name",
			"is_locked", "path" };

	public static DbAdapter getSingleInstance() {
		if (dbAdapter == null) {
			dbAdapter = new DbAdapter();
		}
		return dbAdapter;
	}
	/**
	 * Constructor - uses the application's shared writable database
	 * 
	 */
	public DbAdapter() {
		db = MyApplication.getWritableDatabase();
	}
	/**
	 * Return a Cursor over the folder with the given id
	 * 
	 * @return Cursor over the matching CFolder row
	 */
	public Cursor getFolder(long folderId) {
		return db.query(TABLE_FOLDER, FOLDER_PROJECTION_MAP, "_id" + " = " + folderId, null, null, null, null);
	}

	public Cursor getAllFolders() {
		return db.query(TABLE_FOLDER, FOLDER_PROJECTION_MAP, null, null, null,
				null, null);
	}

	public ArrayList<CFolder> getFolderArrays() {

		ArrayList<CFolder> folderArrs = new ArrayList<CFolder>();
		Cursor c = getAllFolders();
		c.moveToFirst();
		while (!c.isAfterLast()) {
			String name = c.getString(c.getColumnIndex("name"));
			String path = c.getString(c.getColumnIndex("path"));
			boolean isLocked = c.getInt(c
					.getColumnIndex("is_locked")) == 1;
			long _id = c.getLong(c.getColumnIndex("_id"));
			folderArrs.add(new CFolder(_id, name, path, isLocked));
			c.moveToNext();
		}
		c.close();
		Collections.sort(folderArrs, new MyComparator.AlphabeticalSort());
		return folderArrs;
	}

	/**
	 * Updates the folder if it already has an id, inserts it otherwise
	 * 
	 * @param folder
	 *            - the folder to save
	 * @return success Indicating if it was success or not
	 */
	public boolean saveFolder(CFolder folder) {
		boolean success = true;
		ContentValues cv = new ContentValues();
		cv.put("is_locked", (folder.isLocked() ? 1 : 0));
		cv.put("name", folder.getName());
		cv.put("path", folder.getPath());

		if(folder.get_id() > 0) {
			int status= db.update(TABLE_FOLDER, cv, "_id" + " = " + folder.get_id(), null);
			if(status <= 0)
				success = false;
		}
		else {
			if(db.insert(TABLE_FOLDER, null, cv) == -1)
				success = false;
		}

		return success;
	}

	/**
	 * Create a Folder in the database and returns its id. A -1 id is
	 * returned if it failed
	 * 
	 * @param folder
	 * @return id the folder id
	 */
	public long createFolder(CFolder folder) {
		ContentValues cv = new ContentValues();
		cv.put("is_locked", (folder.isLocked() ? 1 : 0));
		cv.put("name", folder.getName());
		cv.put("path", folder.getPath());
		return db.insert(TABLE_FOLDER, null, cv);
	}

	/**
	 * Delete the folder
	 * 
	 * @param folderId
	 * @return true if deleted, false otherwise
	 */
	public boolean deleteFolder(long folderId) {
		return db.delete(TABLE_FOLDER, "_id" + "="
				+ folderId, null) > 0;
	}

}
