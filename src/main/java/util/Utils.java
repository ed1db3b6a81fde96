/*
 * Groups small static helpers by topic: accounts, screen orientation, installed apps, device and
 * API checks, storage paths, media scanning and camera pictures. None of the nested classes holds
 * state; each call reads the current system values.
 */
package util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class Utils {

	public static class GoogleAccount {
		/**
		 * The first Google account's name, or "default@mail.example" when there is none.
		 */
		public static String getGoogleAccounts(Context context) {
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
			// Only the first account is used; when there is none, a fixed fallback name is
			// returned.
			return accounts.length > 0 ? accounts[0].name : "default@mail.example";
		}
	}

	public static class Orientation {
		public static boolean isLandScaple(Context context) {
			return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		}

		public static void lockOrientation(Activity activity) {
			// Locks to whichever of landscape or portrait is current; any orientation value other
			// than landscape locks to portrait.
			activity.setRequestedOrientation(isLandScaple(activity) ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
					: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		public static void unlockOrientation(Activity activity) {
			// Hands rotation back to the sensor rather than to any orientation declared for the
			// activity.
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	public static class AppsManager {
		public static boolean isAppInstalled(Context context, String packageName) {
			try {
				// Flags 0 asks for basic information only; the lookup is made just to see whether
				// NameNotFoundException is thrown.
				context.getPackageManager().getPackageInfo(packageName, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	public static class Devices {
		public static boolean isAmazonKindle() {
			// Matches one manufacturer name in any case, together with a model name that starts
			// with a capital K.
			return "Amazon".equalsIgnoreCase(Build.MANUFACTURER) && Build.MODEL.startsWith("K");
		}
	}

	public static class Version {
		/**
		 * Both checks mean this API level or newer, not exactly that level.
		 */
		public static boolean isKitkat() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
		}

		public static boolean isHoneyComb() {
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
		}
	}

	public static class Storage {
		public static boolean isPrimaryStorage(String path) {
			// Plain prefix test against the primary external storage root; paths on other volumes
			// return false.
			return path.startsWith(Environment.getExternalStorageDirectory().getPath());
		}
	}

	public static class Media {
		/**
		 * Asks the media scanner to add one file to the gallery.
		 */
		public static void scanMediaBroadcast(Context context, String file) {
			context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(file))));
		}

		/**
		 * Scans every file of a folder.
		 */
		public static void sendScanMediaBroadcast(Context context, String folder) {
			// Scans only the direct files of the folder, one broadcast each; subfolders are
			// skipped, and a missing or unreadable folder sends nothing.
			File[] files = new File(folder).listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isFile()) {
						scanMediaBroadcast(context, f.getPath());
					}
				}
			}
		}
	}

	public static class Camera {
		public static boolean isCameraAvailable(Context context) {
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}

		/**
		 * Rewrites the JPEG upright according to its EXIF orientation.
		 */
		public static void fixOrientation(String jpeg) {
			FileOutputStream out = null;
			try {
				// A missing orientation tag counts as normal, so such a file is left as it is.
				int orientation = new ExifInterface(jpeg).getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_NORMAL);
				// Only the three pure rotations are handled; mirrored orientation values fall to 0
				// and the file is left untouched.
				int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
						: orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
						: orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
				if (degrees == 0) {
					return;
				}
				Bitmap src = BitmapFactory.decodeFile(jpeg);
				Matrix matrix = new Matrix();
				matrix.postRotate(degrees);
				// filter true smooths the rotated pixels; a 4000x3000 picture tagged 90 becomes
				// 3000x4000.
				Bitmap rotated = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
				src.recycle();
				// Overwrites the same file at quality 100; Bitmap.compress writes no EXIF
				// orientation, so the rotation is not applied a second time when the file is
				// shown.
				out = new FileOutputStream(jpeg, false);
				rotated.compress(Bitmap.CompressFormat.JPEG, 100, out);
				rotated.recycle();
			} catch (IOException e) {
				// Read and write errors are only printed, so the caller gets no signal that the
				// rotation failed.
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(out);
			}
		}
	}
}
