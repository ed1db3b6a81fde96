package albums;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.provider.MediaStore.Video;

import java.util.ArrayList;

/**
 * The pictures (or videos when isImage is false) of one MediaStore bucket, newest first. Each
 * ImageItem holds the MediaStore _ID as its id and the file path as its path.
 */
public class LocalAlbum {
    private static final String[] PROJECTION = {ImageColumns._ID, ImageColumns.DATA};
    private static final String WHERE = ImageColumns.BUCKET_ID + " = ?";
    private static final String ORDER_BY = ImageColumns.DATE_TAKEN + " DESC, " + ImageColumns._ID + " DESC";

    private Context context;
    private int bucketId;
    private Uri baseUri;

    public LocalAlbum(Context context, String mediaType, int bucketId, boolean isImage, String bucketName) {
        this.context = context;
        this.bucketId = bucketId;
        baseUri = isImage ? Images.Media.EXTERNAL_CONTENT_URI : Video.Media.EXTERNAL_CONTENT_URI;
    }

    /**
     * Returns an empty list when the provider gives no cursor.
     */
    public ArrayList<ImageItem> getFiles() {
        ArrayList<ImageItem> items = new ArrayList<ImageItem>();
        Cursor cursor = context.getContentResolver().query(baseUri, PROJECTION, WHERE,
                new String[]{String.valueOf(bucketId)}, ORDER_BY);
        if (cursor == null) return items;
        try {
            while (cursor.moveToNext()) {
                items.add(new ImageItem(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return items;
    }
}
