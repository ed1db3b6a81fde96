/*
 * Defines the SQLite schema for the user and folder tables and creates them when the database is
 * first opened; SQLiteOpenHelper calls onCreate only when the database file does not exist yet.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	protected static final int DATABASE_VERSION = 1;
	protected static final String DATABASE_NAME = "Photo Locker";
	protected static final String DATABASE_CREATE_TABLE_USER = "create table "
			+ DbAdapter.TABLE_USER
			+ " (_id integer primary key autoincrement, "
			+ "login_id text, "
			+ "password text, "
			+ "email text) ";
	protected static final String DATABASE_CREATE_TABLE_FOLDER = "create table "
			+ DbAdapter.TABLE_FOLDER
			+ " (_id integer primary key autoincrement, "
			+ "name text, "
			+ "is_locked Integer default 0, "
			+ "path text) ";

	protected Context mCtx;
	
	public DatabaseHelper(Context ctx) {
		super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		mCtx = ctx;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE_TABLE_USER);
		db.execSQL(DATABASE_CREATE_TABLE_FOLDER); //contains list of folders which is locked or unlock
		// Sends a fresh install through the same upgrade path as existing databases, so steps
		// added to onUpgrade for later versions also run after creation.
		onUpgrade(db, 1, DATABASE_VERSION);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
