/*
 * Pages through full-size images in a ViewPager, with one GestureImageView per ImageItem path. The
 * constructor picks a decoding mode from the device memory class. instantiateItem inflates a page,
 * links zoom and tap events to the pager and the hosting PhotoView activity, starts the async load
 * with a spinner, and adds the page to the container; destroyItem removes that same view. The page
 * view itself is the key object, so isViewFromObject compares the two directly.
 */
package adapter;

import albums.ImageItem;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.obbemex.photoLocker.PhotoView;
import com.obbemex.photoLocker.R;
import com.nostra13.iuniversalimageloader.core.DecodingType;
import com.nostra13.iuniversalimageloader.core.DisplayImageOptions;
import com.nostra13.iuniversalimageloader.core.ImageLoader;
import com.nostra13.iuniversalimageloader.core.ImageLoadingListener;
import com.polites.android.GestureImageView;

import java.io.File;
import java.util.ArrayList;

import ui.MyViewPager;

public class ImagePagerAdapter extends PagerAdapter {
	
  private ArrayList<ImageItem> images;
  private LayoutInflater inflater;
  private ImageLoader imageLoader;
  private DisplayImageOptions options;
  private Context context;
  
  public ImagePagerAdapter(Context context, LayoutInflater inflater,
      ArrayList<ImageItem> images, ImageLoader imageLoader) {
    this.images = images;
    this.inflater = inflater;
    this.imageLoader = imageLoader;
    this.context = context;
    
    ActivityManager activityManager = (ActivityManager)inflater.getContext().getSystemService(
        Context.ACTIVITY_SERVICE);
    
    // getMemoryClass reports the per-app heap limit in megabytes. Above 32 the higher-quality
    // MEMORY_SAVING_HIGH mode is used; otherwise SMALLEST decoding keeps bitmaps small.
    int memoryClass = activityManager.getMemoryClass();
    DecodingType decodingType = DecodingType.SMALLEST;
    if ( memoryClass > 32 ){
    	decodingType = DecodingType.MEMORY_SAVING_HIGH;
    }
    
    options = new DisplayImageOptions.Builder()
        .decodingType(decodingType)
        .cacheInMemory()
        .build();
  }

  @Override
  public void destroyItem(View view, int position, Object object) {
    ((ViewPager)view).removeView((View)object);

  }
  
  /**
   * POSITION_NONE tells the ViewPager that every existing page is stale, so notifyDataSetChanged
   * rebuilds all pages instead of keeping old ones.
   */
  @Override
  public int getItemPosition(Object object) {
    return POSITION_NONE;
  }

  @Override
  public void finishUpdate(View container) {
  }

  @Override
  public int getCount() {
    return images.size();
  }
  
  @Override
  public Object instantiateItem(final View view, int position) {
    FrameLayout imageLayout = (FrameLayout)inflater.inflate(R.layout.item_pager_image, null);
    final GestureImageView imageView = (GestureImageView)imageLayout.findViewById(com.obbemex.houseads.R.id.image);
    final ProgressBar spinner = (ProgressBar)imageLayout.findViewById(R.id.loading);
    
    // Zoom state changes are passed to the pager's paging switch, and they also end any running
    // slideshow.
    imageView.setViewStateChangedListener(new GestureImageView.onViewState() {
      
      @Override
      public void onViewStateChanged(boolean isZoomState) {
        ((MyViewPager)view).setPagingEnabled(isZoomState);
        ((PhotoView)context).stopSlideshow();
      }
    });
    imageView.setSingleTapListener(new GestureImageView.OnTapListener() {
      
      @Override
      public void onSingleTapListener() {
        // Taps reach the activity only when the context is a PhotoView; there they toggle it and
        // stop the slideshow.
        if (context instanceof PhotoView) {
          ((PhotoView)context).toggle();
          ((PhotoView)context).stopSlideshow();
        }
      }
      
    });

    imageLoader.displayImage(Uri.fromFile(new File(images.get(position).getPath())).toString(),
        imageView, options, new ImageLoadingListener() {
          @Override
          public void onLoadingStarted() {
            spinner.setVisibility(View.VISIBLE);
          }
          
          @Override
          public void onLoadingFailed() {
            // On failure the spinner hides and the system delete icon marks the page.
            spinner.setVisibility(View.GONE);
            imageView.setImageResource(android.R.drawable.ic_delete);
          }
          
          @Override
          public void onLoadingComplete() {
            spinner.setVisibility(View.GONE);
          }
        });
    
    ((ViewPager)view).addView(imageLayout, 0);
    
    imageLayout.setTag(position);

    return imageLayout;
  }
  
  @Override
  public boolean isViewFromObject(View view, Object object) {
    // Works because instantiateItem returns the inflated layout itself as the page's key object.
    return view.equals(object);
  }
  
  @Override
  public void restoreState(Parcelable state, ClassLoader loader) {
  }
  
  /**
   * Returning null means the pager saves no adapter state, and restoreState ignores whatever it
   * receives.
   */
  @Override
  public Parcelable saveState() {
    return null;
  }
  
  @Override
  public void startUpdate(View container) {
  }
  
}
