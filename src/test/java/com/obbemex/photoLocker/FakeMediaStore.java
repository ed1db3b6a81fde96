/*
 * In-memory SQLite content provider that the hiding tests register in place of the media store.
 * Rows go in through insert and come back from query, which narrows to pictures for uris with an
 * "images" segment and to one row for uris ending in a number. Delete works on the selection
 * alone; update changes nothing and returns 0.
 */
package com.obbemex.photoLocker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

/** Test-only MediaStore for authority "media": one in-memory "files" table; images uris see media_type 1. */
public class FakeMediaStore extends ContentProvider {
    static final Uri FILES = Uri.parse("content://media/external/file");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // A null path makes an in-memory database, so its rows last only as long as this provider
        // instance.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _data TEXT, bucket_id INTEGER,"
                + " bucket_display_name TEXT, media_type INTEGER, datetaken INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] proj, String sel, String[] args, String order) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        // This restriction is combined with the row selection below, so .../images/media/5 matches
        // only row 5 if that row has media_type 1.
        if (uri.getPathSegments().contains("images")) qb.appendWhere("media_type = 1");
        if (TextUtils.isDigitsOnly(uri.getLastPathSegment())) {
            sel = "_id = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return qb.query(db, proj, sel, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert answers with an images-style item uri ending in the new row id, whatever
        // its media_type.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), db.insert("files", null, values));
    }

    @Override
    public int delete(Uri uri, String sel, String[] args) {
        // The uri is not consulted; only sel and args choose the rows deleted.
        return db.delete("files", sel, args);
    }

    @Override
    public int update(Uri uri, ContentValues values, String sel, String[] args) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
