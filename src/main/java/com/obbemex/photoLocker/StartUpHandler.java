/*
 * Startup helpers built on the DbAdapter singleton and the root path from Common. One checks
 * whether the image configuration is valid, one rebuilds folder records from the subfolders on
 * disk, and one deletes the whole root tree for a fresh install.
 */
package com.obbemex.photoLocker;

import database.DbAdapter;

import folders.CFolder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import library.FileUtils;

import util.AppConfiguration;

public class StartUpHandler {
	
	private DbAdapter dbAdapter;
	
	public StartUpHandler() {
		dbAdapter = DbAdapter.getSingleInstance();
	}
	
	public boolean isConfigFileExists() {
		AppConfiguration aConfig = AppConfiguration.makeAppConfig(AppConfiguration.IMAGE_CONFIG_PATH);
		return aConfig.isConfigValid();
		
	}
	
	//====Reading the folders under the root path and storing them in Db===================
	public void recoverFolder() {
		File files[] = FileUtils.listFolder(Common.getRootPath());
		if(files != null) {
			List<File> fList = Arrays.asList(files);		
			for(File f:fList) {
				CFolder folder = new CFolder();
				// Each recovered folder is saved with id 0 and unlocked; a null listing saves
				// nothing.
				folder.set_id(0);
				folder.setName(f.getName());
				folder.setPath(f.getPath());			
				folder.setLocked(false);
				dbAdapter.saveFolder(folder);			
				
			}
		}
	}
	
	public void newInstallation() {
		File f = new File(Common.getRootPath());
		if(f.exists()) {
			FileUtils.DeleteRecursive(f);
		}
	}
}
