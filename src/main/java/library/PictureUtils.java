/*
 * Reads whole files into memory and turns picture bytes into small square JPEG thumbnails,
 * decoding in two passes so the full-size image is never loaded.
 */
package library;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class PictureUtils {

	public static byte[] getBytesFromFile(File file) throws IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			return IOUtils.toByteArray(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Square, centre-cropped JPEG thumbnail sized like PhotoAdapter.getThumbnailSize.
	 */
	public static byte[] convertThumbnails(byte[] picture, int width, int height, int landCol, int potCol) {
		// The longer screen side is divided by landCol and the shorter by potCol, whatever the
		// orientation. Example: 1080x1920 with landCol 5 and potCol 3 gives max(1920/5=384,
		// 1080/3=360) = 384, and 1920x1080 gives the same 384.
		int size = width >= height ? Math.max(width / landCol, height / potCol)
				: Math.max(height / landCol, width / potCol);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first decode reads only the picture's dimensions into opts, not its pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
		int sample = 1;
		// Doubles the sample while the halved short side still reaches size, so the decoded short
		// side stays at least size. Example: 4000x3000 with size 384 gives 1500 and then 750 (both
		// at least 384), then 375, so sample is 4 and the decode is about 1000x750.
		while (Math.min(opts.outWidth, opts.outHeight) / (sample * 2) >= size) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap src = BitmapFactory.decodeByteArray(picture, 0, picture.length, opts);
		// Centre-crops to size by size; the recycle option frees src, so only thumb needs
		// recycling afterwards.
		Bitmap thumb = ThumbnailUtils.extractThumbnail(src, size, size, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
		thumb.recycle();
		return out.toByteArray();
	}
}
