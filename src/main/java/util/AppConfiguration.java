/*
 * Reads and writes the config file of a vault folder. saveAppConfig replaces the file with the two
 * encrypted values and syncs it to disk; getAppConfiguration reads it back as UTF-8 text; and
 * isConfigValid checks that the text has the right shape.
 */
package util;

import android.os.Environment;

import com.obbemex.photoLocker.Constants;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

/**
 * The config file: encrypted PIN and recovery email, separated by one space.
 */
public class AppConfiguration {
	/**
	 * Image and video vaults keep separate config files, each under its own storage folder.
	 */
	public static final String PHOTO_LOCKER_PATH = Environment.getExternalStorageDirectory() + "/" + Constants.FOLDER_STORAGE;
	public static final String IMAGE_CONFIG_PATH = PHOTO_LOCKER_PATH + "/" + Constants.CONFIG_NAME;
	public static final String VIDEO_CONFIG_PATH = Environment.getExternalStorageDirectory() + "/"
			+ Constants.VIDEO_FOLDER_STORAGE + "/" + Constants.CONFIG_NAME;

	public static class ConfigNotFoundException extends Exception {
	}

	private final String path;

	public AppConfiguration(String path) {
		this.path = path;
	}

	public static AppConfiguration makeAppConfig(String path) {
		return new AppConfiguration(path);
	}

	public boolean saveAppConfig(String encryptedPin, String encryptedEmail) {
		FileOutputStream out = null;
		try {
			// false means overwrite, so each save replaces the previous PIN and email.
			out = new FileOutputStream(path, false);
			out.write((encryptedPin + " " + encryptedEmail).getBytes("UTF-8"));
			// Forces the bytes to storage before true is returned.
			out.getFD().sync();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	public boolean isConfigValid() {
		try {
			String[] fields = getAppConfiguration().split(" ");
			// Valid means exactly two fields with a non-empty first one. "abc def" passes. "abc "
			// fails, because split drops the trailing empty field and leaves one, so an empty
			// email makes the config invalid. An email containing a space would give three fields.
			return fields.length == 2 && fields[0].length() > 0;
		} catch (ConfigNotFoundException e) {
			return false;
		}
	}

	public String getAppConfiguration() throws ConfigNotFoundException {
		FileInputStream in = null;
		try {
			in = new FileInputStream(path);
			return IOUtils.toString(in, "UTF-8");
		} catch (IOException e) {
			// Any read error, including a missing file, becomes ConfigNotFoundException.
			throw new ConfigNotFoundException();
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}
