/*
 * Static helpers for file handling: writing bytes to a file, testing and listing folders,
 * filtering files by the pl extension, deleting trees, checking external storage, and making file
 * names that do not clash with existing ones. Each method works only from the path or File it is
 * given and shares no state.
 */
package library;

import android.os.Environment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class FileUtils {
	/**
	 * Overwrites the file, because append is false, and syncs the descriptor so the bytes reach
	 * storage before closing. I/O errors are printed and not rethrown. The finally block closes
	 * the stream when an exception skips the explicit close.
	 */
	public static void writeToFile(String path, byte[] fileBytes) {
		FileOutputStream out = null;
		try {
			File outFile = new File(path);
			if (!outFile.exists())
				outFile.createNewFile();
			out = new FileOutputStream(outFile, false);
			out.write(fileBytes);
			out.flush();
			out.getFD().sync();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(out);
		}
	}
	
	public static boolean isConfigFileExist() {
		File sdcard = Environment.getExternalStorageDirectory();
		// The config file is a hidden file inside a hidden .PL folder at the root of external
		// storage.
		String configPath = sdcard.getPath() +"/.PL/.config";
		File configFile = new File(configPath);
		return configFile.exists();
	}
	
	
	/**
	 * Returns the text after the last dot, so "a.b.pl" gives "pl". With no dot, lastIndexOf is -1,
	 * so the whole string is returned.
	 */
	public static String getExtension(String file)
	{
		int dotposition = file.lastIndexOf(".");  
		return file.substring(dotposition + 1, file.length());
	}

	/**
	 * Children are deleted first, because a directory can only be deleted once it is empty.
	 */
	public static void DeleteRecursive(File fileOrDirectory) {
	    if (fileOrDirectory.isDirectory()) {
	        for (File child : fileOrDirectory.listFiles())
	            DeleteRecursive(child);
	    }
	    fileOrDirectory.delete();
	 }
	
	/**
	 * Cuts the name at the last dot, so "photo.jpg" gives "photo"; a name without a dot is
	 * returned unchanged.
	 */
	public static String getFileNameWithoutExt(String fileName) {
		int lastInd = fileName.lastIndexOf(".");
		if(lastInd != -1)
			return fileName.substring(0,lastInd);
		else
			return fileName;
	}
	
	/**
	 * Returns only subdirectories, or null when the path is missing or unreadable.
	 */
	public static File[] listFolder(String path) {
		File folder = new File(path);
		File[] folders;
		if (folder.exists() && folder.canRead()) {
			folders = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isDirectory();
				}
			});
			return folders;
		}
		return null;
	}

	/**
	 * Returns regular files whose extension is pl in any case, such as x.PL, or null when the
	 * folder is missing or unreadable.
	 */
	public static File[] listFiles(String plPath) {
		File folder = new File(plPath);
		File[] files;
		if (folder.exists() && folder.canRead()) {
			files = folder.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					return file.isFile()
							&& FileUtils.getExtension(file.getAbsolutePath())
									.equalsIgnoreCase("pl");
				}
			});
			return files;
		}

		return null;
	}

	public static boolean isFolderExists(String path) {
		File file = new File(path);
		return file.exists() && file.isDirectory();
	}

	/**
	 * mkdirs also returns false when the folder already exists, so false does not by itself mean
	 * failure.
	 */
	public static boolean createFolder(String path) {
		File f = new File(path);
		return f.mkdirs();
	}
	public static boolean checkIfFolderWritable(String directoryName) {
    	File directory = new File(directoryName);
    	boolean result = false;
    	// A missing directory is created first, so this check can leave a new folder behind.
    	if(directory.isDirectory()||directory.mkdirs()){
    		// Probe writability by creating and removing a temporary file
    		File f = new File(directoryName, ".probe");
    		try {
    			if (f.exists()) {
    				f.delete();
    			}
    			if (f.createNewFile()) {
    				f.delete();
    				result = true;
    			}
    		} catch (IOException e) {}
    	}   
    	return result;
    }  
	
	/**
	 * Only MEDIA_MOUNTED counts; read-only or absent media give false.
	 */
	public static boolean isWritable() {
	    String state = Environment.getExternalStorageState();
	    return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	/**
	 * Tries the prefixes r0_, r1_ and so on until no file with that name plus ext exists. ext is
	 * used only for the check and is left out of the result. For example, with img.pl and
	 * r0_img.pl present, fileName img and ext .pl give r1_img.
	 */
	public static String getUniqueFileName(String albumPath, String fileName, String ext) {
		boolean isUnique = false;
		int count=0;
		String fname = fileName;
		String path = albumPath +"/" + fileName;
		File f = new File(path + ext);
		if(f.exists()) {
			while(!isUnique) {
				fname = "r"+ count + "_" + fileName;
				String uniquePath = albumPath +"/" + fname;
				File f1 = new File(uniquePath+ ext);
				if(!f1.exists()) {
					isUnique = true;
				}
				count++;
			}
			fileName = fname;
		}
		return fileName;
	}
	/**
	 * Does the same search on a full path, but puts the prefix directly before the name with no
	 * underscore. If /a/b.pl is taken, it becomes /a/r0b.pl or the first free rN variant.
	 */
	public static String getUniqueFileName(String path) {
		boolean isUnique = false;
		int count=0;
		String uniquePath = path;
		File f = new File(path);
		if(f.exists()) {
			String parent = f.getParent();
			String name = f.getName();
			while(!isUnique) {
				uniquePath = parent + "/r"+ count + name;
				File f1 = new File(uniquePath);
				if(!f1.exists()) {
					isUnique = true;
				}
				count++;
			}
			path = uniquePath;
		}
		return path;
	}
}
