/*
 * Processes a list of images into an album in the background, reporting progress on a
 * ProgressDialog. doInBackground passes each image path to PictureEncryption.processPicture. When
 * that succeeds, it removes the original through the ContentResolver and counts a success.
 * onPostExecute dismisses the dialog and hands total, albumPath and the success count to
 * OnCompleted. setProgressDialog has to be called before execute, because onPreExecute calls show
 * on pd directly.
 */
package async;

import albums.ImageItem;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.os.AsyncTask;

import encryption.PictureEncryption;

import java.util.ArrayList;

public class MyAsyncTask extends AsyncTask<ImageItem, Integer, Integer> {
		private ArrayList<ImageItem> imagePaths;
		private int total;
		private int index;
		private int success;
		private String albumPath;
		private final PictureEncryption picEnc;
		ProgressDialog pd;
		private ContentResolver cr;
		public interface OnCompleted{
			void onCompleted(int total, String albumPath, int result);
		}
		private OnCompleted onCompleted;
		
		public MyAsyncTask(ContentResolver resolver, PictureEncryption picEnc, int total, ArrayList<ImageItem> imagePaths,  String albumPath, OnCompleted onCompleted){
			this.total = total;
			this.imagePaths = imagePaths;
			this.albumPath = albumPath;
			this.picEnc = picEnc;
			this.onCompleted = onCompleted;
			cr = resolver;
			index = 0;
			success = 0;
		}
		
		public int getMax(){
			return total;
		}
		
		public void setProgressDialog(ProgressDialog pd){
			this.pd = pd;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if(pd != null){
				pd.dismiss();
				// The callback fires only when a dialog was set.
				if(onCompleted != null) onCompleted.onCompleted(total, albumPath, result);
			}
		}
		
		@Override
		protected Integer doInBackground(ImageItem... params) {
			boolean stat;
			for(ImageItem image : imagePaths){
				stat = picEnc.processPicture(albumPath, image.getPath());
				if(stat){
					try{
						// A removal failure is only logged; the image still counts as a success.
						picEnc.removeFileFromStorageAndDatabase(cr, image.get_id());
					}catch(Exception e){
						e.printStackTrace();
					}
					success ++;
				}
				// Progress is published before index grows, so the first image reports 0 and the
				// last reports size minus one.
				publishProgress(index);
				index++;
			}
			return success;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(pd != null) pd.setProgress(values[0]);
		}
	}
