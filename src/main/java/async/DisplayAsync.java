/*
 * Fills one album tile. In the background it lists the folder's .thumbs directory and sorts it
 * newest first. Back on the UI thread it shows a lock icon, the newest thumbnail through the image
 * loader, or an empty-album icon, and then sets a shortened album name and the thumbnail count.
 * The field length is reset in onPreExecute and set in doInBackground; it decides the empty case
 * and supplies the count.
 */
package async;

import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.obbemex.photoLocker.Constants;
import com.obbemex.photoLocker.R;
import com.nostra13.iuniversalimageloader.core.DisplayImageOptions;
import com.nostra13.iuniversalimageloader.core.ImageLoader;

import folders.CFolder;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

import library.FileUtils;

public class DisplayAsync extends AsyncTask<Void, Void, Boolean>{
		private CFolder folder;
		private ImageView[] iv;
		private TextView albumName;
		private final TextView albumCount;
		private File[] files;
		private final boolean isFolderLocked;
		private int length;
		private final ImageLoader imageLoader;
		private final DisplayImageOptions options; 
		
		public DisplayAsync(CFolder folder, TextView albumName, TextView albumCount, ImageView[] iv, ImageLoader imageLoader, DisplayImageOptions options, boolean isFolderLocked){
			this.folder = folder;
			this.albumName = albumName;
			this.iv = iv;
			this.isFolderLocked = isFolderLocked;
			this.imageLoader = imageLoader;
			this.options = options;
			this.albumCount = albumCount;
		}
		
		@Override
		protected void onPreExecute() {
			length = 0;
			super.onPreExecute();
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Thumbnails live in a hidden .thumbs subfolder; when listFiles returns null, length
			// stays 0 and the tile counts as empty.
			String path = folder.getPath()+"/.thumbs";
			files = FileUtils.listFiles(path);
			if(files != null){
				sortFiles(files);
				length = files.length;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A locked folder shows the lock icon even when thumbnails exist, yet the count below
			// still shows how many there are.
			if(isFolderLocked){
				iv[0].setImageResource(R.drawable.ic_locked_album);
				iv[0].setScaleType(ImageView.ScaleType.CENTER);
			}else{
				if(length > 0){
					iv[0].setScaleType(ImageView.ScaleType.FIT_XY);
					// After sortFiles, files[0] is the most recently modified thumbnail.
					imageLoader.displayImage(Uri.fromFile(new File(files[0].getPath())).toString(), iv[0], options);
				}else{
					iv[0].setImageResource(R.drawable.ic_photo_empty);
					iv[0].setScaleType(ImageView.ScaleType.CENTER);
				}
			}
			albumName.setText(getShortenName(folder.getName()));
			albumCount.setText(String.valueOf(length));
		}
		
		/**
		 * Sorts in place by lastModified, descending, so a file stamped 2000 ms comes before one
		 * stamped 1000 ms; a null entry compares equal to everything.
		 */
		public static void sortFiles(File[] files){
			Arrays.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					int result = 0;
					if (lhs != null && rhs != null) {
						if (lhs.lastModified() > rhs.lastModified()) 
							result = -1;
						else if (lhs.lastModified() < rhs.lastModified()) 
							result = 1;
					}
					return result;
				}
			});
		}
		
		/**
		 * A name of SHORTEN_COUNT characters or more is cut to that many characters plus "...". If
		 * the constant were 10, "HolidayTrip" would become "HolidayTri...", and a name of exactly
		 * 10 characters would also gain the dots.
		 */
		private String getShortenName(String folderName){
			String shortString = folderName;
			if (folderName.length() >= Constants.SHORTEN_COUNT) {
				shortString = folderName.substring(0, Constants.SHORTEN_COUNT);
				shortString += "...";
			}
			return shortString;
		}
	
	}
