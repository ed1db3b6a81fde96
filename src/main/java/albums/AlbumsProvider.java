/*
 * Lists the device's media buckets (folders) from the MediaStore as BucketEntry values, with the
 * most recently used first. The constructor turns a type name into a bit mask. getAlbums queries
 * the external files table for bucket id, media type and name, and loadBucketEntries keeps the
 * rows whose media type matches the mask. getAlbumsPreHoneyComb queries the images table instead
 * and does no type filtering. Both drop repeated bucket ids and keep the first row seen, so the
 * sort order survives.
 */
package albums;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.util.ArrayList;

import library.Utils;

public class AlbumsProvider {
    public static final int MEDIA_TYPE_UNKNOWN = 1;
    public static final int MEDIA_TYPE_IMAGE = 2;
    public static final int MEDIA_TYPE_VIDEO = 4;
    /**
     * The type masks are bit flags, so "all" is just the union of image and video.
     */
    public static final int MEDIA_TYPE_ALL = MEDIA_TYPE_IMAGE | MEDIA_TYPE_VIDEO;
    private static final String TAG = "Albums";
    private static final String[] PROJECTION_BUCKET = {
            ImageColumns.BUCKET_ID,
            FileColumns.MEDIA_TYPE,
            ImageColumns.BUCKET_DISPLAY_NAME};
    
    private static final String[] PROJECTION_BUCKET_IMAGES = {
    		"DISTINCT bucket_id",
            ImageColumns.BUCKET_DISPLAY_NAME};
    
    /**
     * This is passed as the selection. The provider wraps it in parentheses, so the query becomes
     * WHERE (1) GROUP BY 1,(2), grouping by the first two projected columns. With
     * PROJECTION_BUCKET those are bucket id and media type, so a bucket holding both photos and
     * videos yields two rows.
     */
    private static final String BUCKET_GROUP_BY =
            "1) GROUP BY 1,(2";
    /**
     * Each group is ranked by its most recent date taken, so recently used folders come first.
     */
    private static final String BUCKET_ORDER_BY = "MAX(datetaken) DESC";

    /**
     * Column positions follow PROJECTION_BUCKET. loadBucketEntries reads by these indexes, while
     * the pre-Honeycomb path looks columns up by name.
     */
    private static final int INDEX_BUCKET_ID = 0;
    private static final int INDEX_MEDIA_TYPE = 1;
    private static final int INDEX_BUCKET_NAME = 2;

    private int mType;
    /**
     * Static, so every instance shares it and each constructor call resets it to the same URI.
     */
    private static Uri mBaseUri;

    
    /**
     * Equality and hash use only bucketId, so two entries with the same id but different names
     * count as duplicates. A null name is replaced by the result of Utils.ensureNotNull.
     */
    public static class BucketEntry {
        public int bucketId;
        public String bucketName;

        public BucketEntry(int id, String name) {
            bucketId = id;
            bucketName = Utils.ensureNotNull(name);
        }

        @Override
        public int hashCode() {
            return bucketId;
        }

        @Override
        public boolean equals(Object object) {
            if (object instanceof BucketEntry) {
                BucketEntry entry = (BucketEntry) object;
                return bucketId == entry.bucketId;
            }
            return false;
        }

        @Override
        public String toString() {
            return bucketName;
        }
    }

    public AlbumsProvider(String type) {
        mType = getTypeFromName(type);
        mBaseUri = Uri.parse("content://media/external/file");
    }

    private static int getTypeFromName(String type) {
        if ("all".equals(type)) {
            return MEDIA_TYPE_ALL;
        } else if ("image".equals(type)) {
            return MEDIA_TYPE_IMAGE;
        } else if ("video".equals(type)) {
            return MEDIA_TYPE_VIDEO;
        } else {
            // Any name other than "all", "image" or "video" is rejected, with the name as the
            // message.
            throw new IllegalArgumentException(type.toString());
        }
    }

    @SuppressLint("NewApi")
	public BucketEntry[] getAlbumsPreHoneyComb(Context ctx) {
        Uri uri = mBaseUri;
        Cursor cursor = ctx.getContentResolver().query(
                Images.Media.EXTERNAL_CONTENT_URI, PROJECTION_BUCKET_IMAGES,
                BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);
        // A null cursor means the resolver could not run the query; the caller then gets null
        // rather than an empty array.
        if (cursor == null) {
            Log.w(TAG, "cannot open local database: " + uri);
            return null;
        }
        return loadBucketEntriesPreHoneyComb(cursor);
    }
    
    public BucketEntry[] getAlbums(Context ctx) {
	  Uri uri = mBaseUri;
      Cursor cursor = ctx.getContentResolver().query(
              uri, PROJECTION_BUCKET,
              BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);
      if (cursor == null) {
          Log.w(TAG, "cannot open local database: " + uri);
          return null;
      }
      return loadBucketEntries(cursor);
    }

    private BucketEntry[] loadBucketEntriesPreHoneyComb(Cursor cursor) {
        ArrayList<BucketEntry> buffer = new ArrayList<BucketEntry>();

        try {
            while (cursor.moveToNext()) {
                BucketEntry entry = new BucketEntry(cursor.getInt(cursor
                        .getColumnIndex(Images.ImageColumns.BUCKET_ID)),
                        cursor.getString(cursor
                        .getColumnIndex(Images.ImageColumns.BUCKET_DISPLAY_NAME)));
                // contains relies on BucketEntry.equals, so each bucket id appears once. The check
                // is a linear scan for every row.
                if (!buffer.contains(entry)) {
                     buffer.add(entry);
                }
            }
        } finally {
            cursor.close();
        }
        return buffer.toArray(new BucketEntry[buffer.size()]);
    }

  private BucketEntry[] loadBucketEntries(Cursor cursor) {
      ArrayList<BucketEntry> buffer = new ArrayList<BucketEntry>();
      int typeBits = 0;
      // Translates this class's flags into bits indexed by the MediaStore media type codes. For
      // "image", mType is 2, so typeBits becomes 1 << FileColumns.MEDIA_TYPE_IMAGE, which is 1 <<
      // 1 = 2. A video row (media type 3) tests 1 << 3 = 8, and 2 & 8 is 0, so that row is
      // skipped.
      if ((mType & MEDIA_TYPE_IMAGE) != 0) {
          typeBits |= (1 << FileColumns.MEDIA_TYPE_IMAGE);
      }
      if ((mType & MEDIA_TYPE_VIDEO) != 0) {
          typeBits |= (1 << FileColumns.MEDIA_TYPE_VIDEO);
      }
      try {
          while (cursor.moveToNext()) {
              if ((typeBits & (1 << cursor.getInt(INDEX_MEDIA_TYPE))) != 0) {
                  BucketEntry entry = new BucketEntry(cursor
                          .getInt(INDEX_BUCKET_ID), cursor
                          .getString(INDEX_BUCKET_NAME));
                  // A bucket with both images and videos comes back as two grouped rows, and this
                  // check keeps only the first, which has the later date.
                  if (!buffer.contains(entry)) {
                      buffer.add(entry);
                  }
              }
          }
      } finally {
          cursor.close();
      }
      return buffer.toArray(new BucketEntry[buffer.size()]);
  }
}
