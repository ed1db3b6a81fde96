/*
 * Supplies static helpers for the app's storage paths, most of them under a .PL folder at the
 * external storage root, plus the DCIM folder and the app-wide encryption key. getKey derives the
 * key on first use and caches it in the static SECRET_KEY for the rest of the process.
 */
package com.obbemex.photoLocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import encryption.Encryption;
import encryption.KeyEncryption;

import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

public class Common { 
	public static int MILI_SECOND = 1000;   
	public static String SECRET_KEY; 
	
	public static String getFullPath(String folderName){  
		return Environment.getExternalStorageDirectory()+"/.PL/"+folderName; 
	}
	
	public static String getRootPath(){  
		return Environment.getExternalStorageDirectory()+"/.PL"; 
	} 
	
	public static String getThumbsPath(String path){  
		return path+"/.thumbs"; 
	} 
	
	public static String getDefaultUnhideLocation(){   
		return Environment.getExternalStorageDirectory().getPath()+"/"+Environment.DIRECTORY_DCIM;
	} 
	
	public static String getKey(Context context) throws ResultErrorException {
		
		// Stored settings are read only while the cache is empty; if no encrypted key is saved,
		// ResultErrorException is thrown and nothing is cached.
		if(TextUtils.isEmpty(SECRET_KEY)){
			KeyEncryption keyenc = null;
			try {
				keyenc = new KeyEncryption();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();
			}
			
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			String encryptedKey = settings.getString("SECRET_KEY", "");
			if (TextUtils.isEmpty(encryptedKey))
				throw new ResultErrorException("Key has not been set");
			
			String key = keyenc.decryptString(encryptedKey);
			SECRET_KEY = Encryption.generateKey(key); 
			
			return SECRET_KEY;
		} 
		
		return SECRET_KEY;
	} 
}
