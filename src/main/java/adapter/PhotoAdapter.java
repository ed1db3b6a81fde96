/*
 * Fills a photo grid with thumbnails of ImageItem entries, plus a check overlay for selected ones.
 * One thumbnail edge length is computed from the screen size and the grid column counts the first
 * time, then cached under "PREFS_THUMB_SIZE". Later runs and ImageItem.rotate read it from there.
 * getView reuses cells through the Tag holder and hands each thumbnail path to the image loader.
 */
package adapter;

import albums.ImageItem;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obbemex.photoLocker.R;
import com.nostra13.iuniversalimageloader.core.DecodingType;
import com.nostra13.iuniversalimageloader.core.DisplayImageOptions;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import ui.SquareImageView;

public class PhotoAdapter extends BaseAdapter {
  private int THUMBNAIL_SIZE;
  private LayoutInflater inflater;
  private Context context;
  private ArrayList<ImageItem> files;
  private ImageLoader imageLoader;
  private DisplayImageOptions options;
  
  public static class Tag {
    public ImageView iv;
    public ImageView chkImage;
  }
  
  public PhotoAdapter(Context c, ArrayList<ImageItem> files, ImageLoader im) {
    this.context = c;
    this.files = files;
    
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.imageLoader = im;
    options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_place_holder)
    .decodingType(DecodingType.FAST)
        .cacheInMemory()
        .build();
    
    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    // -1 marks "not yet computed". Once stored, the value is reused even if the screen or the
    // column resources change.
    THUMBNAIL_SIZE = sp.getInt("PREFS_THUMB_SIZE", -1);
    
    if (THUMBNAIL_SIZE == -1) {
      THUMBNAIL_SIZE = getThumbnailSize();
      sp.edit().putInt("PREFS_THUMB_SIZE", THUMBNAIL_SIZE).commit();
    }
  }
  
  /**
   * Uses the longer side with the landscape column count and the shorter side with the portrait
   * count, so the result is the same in either orientation. For example, if landCol were 5 and
   * potCol 3, a 1080x1920 screen gives X = 1920/5 = 384 and Y = 1080/3 = 360, so the size is 384.
   */
  private int getThumbnailSize() {
    WindowManager window = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    Display display = window.getDefaultDisplay();
    
    int SCREEN_WIDTH = display.getWidth();
    int SCREEN_HEIGHT = display.getHeight();
    
    int landCol = context.getResources().getInteger(R.integer.grid_col_num_land);
    int potCol = context.getResources().getInteger(R.integer.grid_col_num_potrait);
    int X, Y;
    
    if (SCREEN_WIDTH >= SCREEN_HEIGHT) {
      X = SCREEN_WIDTH / landCol;
      Y = SCREEN_HEIGHT / potCol;
    } else {
      X = SCREEN_HEIGHT / landCol;
      Y = SCREEN_WIDTH / potCol;
    }
    THUMBNAIL_SIZE = Math.max(X, Y);
    
    return THUMBNAIL_SIZE;
  }
  
  public void changeData(ArrayList<ImageItem> files) {
    this.files = files;
    notifyDataSetChanged();
  }
  
  @Override
  public int getCount() {
    return files.size();
  }
  
  @Override
  public Object getItem(int position) {
    return files.get(position);
  }
  
  @Override
  public long getItemId(int position) {
    // Every row reports id 0.
    return 0;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Tag tag = null;
    View v = convertView;
    
    if (v == null) {
      tag = new Tag();
      v = inflater.inflate(R.layout.photo_cell, null);
      
      tag.iv = (SquareImageView)v.findViewById(com.obbemex.houseads.R.id.image);
      tag.chkImage = (ImageView)v.findViewById(R.id.check);
      v.setTag(tag);
    } else {
      tag = (Tag)v.getTag();
    }
    
    ImageItem item = files.get(position);
    
    // INVISIBLE rather than GONE keeps the check image's space reserved in the cell layout.
    if (item.isChecked()) {
      tag.chkImage.setVisibility(View.VISIBLE);
    } else {
      tag.chkImage.setVisibility(View.INVISIBLE);
    }
    
    // The grid loads the thumbnail file, not the full image path.
    imageLoader.displayImage(Uri.fromFile(new File(item.getThumbPath())).toString(), tag.iv,
        options);

    return v;
    
  }
}
