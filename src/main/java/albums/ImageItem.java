/*
 * Holds one locked picture's id, encrypted file path, thumbnail path and selection flag. rotate
 * decrypts the image with the given PictureEncryption, turns it, then re-encrypts it and
 * overwrites the file. It then rebuilds and re-encrypts the square thumbnail at the size cached
 * under "PREFS_THUMB_SIZE". moveFileTo renames the image and its thumbnail into another folder and
 * that folder's thumbs folder, both under one unique name.
 */
package albums;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.WindowManager;

import com.obbemex.photoLocker.Common;
import com.obbemex.photoLocker.R;

import encryption.PictureEncryption;

import java.io.ByteArrayOutputStream;
import java.io.File;

import library.FileUtils;
import library.ToastUtils;

public class ImageItem {
  private String _id;
  private String path;
  private String thumbPath;
  /**
   * Selection flag that the photo grid reads to show the check overlay.
   */
  private boolean isChecked;

  public ImageItem(String _id, String path) {
    this._id = _id;
    this.path = path;
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setChecked(boolean isChecked) {
    this.isChecked = isChecked;
  }

  public String get_id() {
    return _id;
  }

  public void set_id(String _id) {
    this._id = _id;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getThumbPath() {
    return thumbPath;
  }

  public void setThumbPath(String thumbPath) {
    this.thumbPath = thumbPath;
  }

  @SuppressWarnings("deprecation")
  public boolean rotate(int degree, PictureEncryption enc, Context context) throws Exception {
    Context ctx = context.getApplicationContext();

    // postRotate on an identity matrix gives a pure rotation. createBitmap with filtering on
    // smooths the turned pixels and sizes the result to fit, so a 90-degree turn swaps width and
    // height.
    Matrix mat = new Matrix();
    mat.postRotate(degree);

    Bitmap bMap = enc.getDecryptedBitmap(getPath());
    Bitmap bMapRotate = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(),
        bMap.getHeight(), mat, true);
    // Recycling the decrypted source leaves only the rotated bitmap in memory for the rest of the
    // method.
    bMap.recycle();

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // PNG is lossless and ignores the quality argument, so repeated rotations do not degrade the
    // image.
    bMapRotate.compress(Bitmap.CompressFormat.PNG, 100, bytes);

    byte[] encBytes = null;
    try {
      encBytes = enc.getEncryptedBytes(bytes.toByteArray());
    } catch (Exception e) {
      e.printStackTrace();
    }

    // If encryption failed, false is returned before anything is written, and the stored file
    // stays untouched.
    if (encBytes == null) {
      return false;
    }

    // From here on the full image has been replaced. A failure in the thumbnail steps below throws
    // to the caller instead of returning false.
    FileUtils.writeToFile(getPath(), encBytes);

    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
    int THUMBNAIL_SIZE = sp.getInt("PREFS_THUMB_SIZE", -1);

    // This is the same key and -1 marker that PhotoAdapter uses, so whichever runs first stores
    // the size for both.
    if (THUMBNAIL_SIZE == -1) {
      THUMBNAIL_SIZE = getThumbnailSize(context);
      sp.edit().putInt("PREFS_THUMB_SIZE", THUMBNAIL_SIZE).commit();
    }

    // extractThumbnail scales the image and crops its center to a square of the cached edge
    // length.
    Bitmap thumb = ThumbnailUtils.extractThumbnail(bMapRotate, THUMBNAIL_SIZE, THUMBNAIL_SIZE);
    bMapRotate.recycle();

    bytes.flush();
    bytes.close();

    ByteArrayOutputStream thumbBytes = new ByteArrayOutputStream();
    thumb.compress(Bitmap.CompressFormat.PNG, 100, thumbBytes);
    thumb.recycle();

    encBytes = enc.getEncryptedBytes(thumbBytes.toByteArray());
    FileUtils.writeToFile(getThumbPath(), encBytes);

    thumbBytes.flush();
    thumbBytes.close();

    return true;
  }

  /**
   * Same formula as PhotoAdapter.getThumbnailSize: the longer side is divided by the landscape
   * column count, the shorter side by the portrait count, and the larger quotient wins.
   */
  private int getThumbnailSize(Context context) {
    WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();

    @SuppressWarnings("deprecation")
    int SCREEN_WIDTH = display.getWidth();
    @SuppressWarnings("deprecation")
    int SCREEN_HEIGHT = display.getHeight();

    int landCol = context.getResources().getInteger(R.integer.grid_col_num_land);
    int potCol = context.getResources().getInteger(R.integer.grid_col_num_potrait);

    int X;
    int Y;

    if (SCREEN_WIDTH >= SCREEN_HEIGHT) {
      X = SCREEN_WIDTH / landCol;
      Y = SCREEN_HEIGHT / potCol;
    } else {
      X = SCREEN_HEIGHT / landCol;
      Y = SCREEN_WIDTH / potCol;
    }

    return Math.max(X, Y);
  }

  public boolean moveFileTo(String destDirectory) {
    File file = new File(getPath());
    File thumbFile = new File(getThumbPath());

    File dir = new File(destDirectory);
    File thumbsDir = new File(Common.getThumbsPath(destDirectory));

    // The name is made unique in the destination, so an existing file there is not overwritten.
    // The thumbnail reuses the name, which keeps the pair matched.
    String destFileName = FileUtils.getUniqueFileName(destDirectory, file.getName(), "");
    boolean success = file.renameTo(new File(dir, destFileName));

    // The thumbnail move runs even when the main move failed. Only the main result decides the
    // return value, and a failed thumbnail move is just logged.
    boolean isSuccessThumb = thumbFile.renameTo(new File(thumbsDir, destFileName));

    if (!success) {
      return false;
    }

    if (!isSuccessThumb) {
      ToastUtils.log("Thumb Moved Failed");
    }

    return true;
  }
}
