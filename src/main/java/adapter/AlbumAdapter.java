/*
 * Feeds a list or grid of album folders, with one inflated cell per CFolder. The constructor fixes
 * the image options and reads the "mLockFolder" preference, and changeData swaps in a new list and
 * reads that flag again. Each getView call reuses or builds a cell and wires its overflow button
 * to the callbacks with the folder at that position. It then clears the old image and starts a
 * DisplayAsync task that fills the name, count and thumbnail in the background.
 */
package adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import async.DisplayAsync;

import com.obbemex.photoLocker.R;
import com.norbsoft.typefacehelper.TypefaceHelper;
import com.nostra13.iuniversalimageloader.core.DecodingType;
import com.nostra13.iuniversalimageloader.core.DisplayImageOptions;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import folders.CFolder;

import fragments.SystemAlbumFragment;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import javax.crypto.NoSuchPaddingException;

import ui.SquareImageView;

public class AlbumAdapter extends BaseAdapter {
  
  private ArrayList<CFolder> cfolders;
  private LayoutInflater inflater;
  private Context ctx;
  private ImageLoader imageLoader;
  private DisplayImageOptions options;
  private SharedPreferences sp;
  /**
   * Cached copy of the "mLockFolder" preference, handed to every DisplayAsync task. It changes
   * only when the constructor or changeData reads the preferences again.
   */
  private boolean isFolderLocked = false;
  private SystemAlbumFragment.AlbumCallbacks mAlbumCallbacks;
  
  private Handler handler = new Handler();

  
  public AlbumAdapter(Context context, ArrayList<CFolder> folders, ImageLoader imageLoader,
      SystemAlbumFragment.AlbumCallbacks albumCallback)
      throws NoSuchAlgorithmException, NoSuchPaddingException {
    ctx = context;
    inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    cfolders = folders;
    this.imageLoader = imageLoader;
    // The stub image shows until the loader finishes. FAST decoding and memory caching apply to
    // every album thumbnail.
    options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_place_holder)
        .decodingType(DecodingType.FAST)
        .cacheInMemory()
        .build();
    
    sp = PreferenceManager.getDefaultSharedPreferences(context);
    isFolderLocked = sp.getBoolean("mLockFolder", false);
    mAlbumCallbacks = albumCallback;
  }
  
  /**
   * The lock flag is read again here so that cells drawn after a settings change reflect it.
   * notifyDataSetChanged makes the list call getView again for the visible rows.
   */
  public void changeData(ArrayList<CFolder> folders) {
    cfolders = folders;
    isFolderLocked = sp.getBoolean("mLockFolder", false);
    notifyDataSetChanged();
  }
  
  @Override
  public int getCount() {
    return cfolders.size();
  }
  
  @Override
  public Object getItem(int position) {
    return cfolders.get(position);
  }
  
  @Override
  public long getItemId(int position) {
    return cfolders.get(position).get_id();
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder viewHolder;
    View rowView = convertView;
    
    // A null convertView means no recycled cell is available, so one is inflated and its child
    // views are looked up once and kept in the tag.
    if (rowView == null) {
      rowView = inflater.inflate(R.layout.album_lay_cell, null);
      viewHolder = new ViewHolder();
      
      viewHolder.album = (SquareImageView)rowView.findViewById(R.id.r2);
      viewHolder.text = (TextView)rowView.findViewById(R.id.albumName);
      viewHolder.subText = (TextView)rowView.findViewById(R.id.albumCount);
      viewHolder.ivOverFlow = (ImageButton) rowView.findViewById(R.id.button_popup);
      
      // The typeface is applied only when the cell is created; recycled cells keep it.
      TypefaceHelper.typeface(rowView);
      rowView.setTag(viewHolder);
	  
    } else {
      viewHolder = (ViewHolder)rowView.getTag();
    }

	final CFolder folder = cfolders.get(position);
    // DisplayAsync takes its target views as an array; this array holds just the album image.
    ImageView iv[] = new ImageView[1];
    iv[0] = viewHolder.album;
	
    // The listener is set on every bind, not only at creation, because a recycled cell must report
    // the folder at its current position.
    viewHolder.ivOverFlow.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	mAlbumCallbacks.onItemClick(v, folder);
        }
      });
    
	
    // Clearing the image stops a recycled cell from showing the previous folder's picture while
    // the new task runs.
    viewHolder.album.setImageBitmap(null);
    
    new DisplayAsync(folder, viewHolder.text, viewHolder.subText,
        iv, imageLoader, options, isFolderLocked).execute();
    
    return rowView;
  }
  
  public static class ViewHolder {
    ImageView album;
    TextView text;
    TextView subText;
    ImageView ivPlay;
    ImageButton ivOverFlow;
  }
}
