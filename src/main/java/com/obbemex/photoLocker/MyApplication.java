/*
 * Application subclass that sets up shared fonts, the database helper and the store configuration
 * at startup, and caches analytics trackers. onCreate registers the two typefaces before
 * super.onCreate, then creates DBHelper, which the static getWritableDatabase uses. mLastPause is
 * a timestamp that LoginScreen writes.
 */
package com.obbemex.photoLocker;

import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.obbemex.houseads.AdsApplication;
import com.obbemex.houseads2.library.store.StoreManager;
import com.norbsoft.typefacehelper.TypefaceCollection;
import com.norbsoft.typefacehelper.TypefaceHelper;

import database.DatabaseHelper;

import java.util.HashMap;

/**
 * Class applies & manages fonts for this to be used throughout the app.
 */
public class MyApplication extends AdsApplication {

    private static DatabaseHelper DBHelper;
    private TypefaceCollection typefaces;
    public static enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
        APP_TRACKER_ID
    }

    private static final String PROPERTY_ID = "UA-00000000-0";
    /**
     * One tracker per name, created on first request and reused afterwards.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
    /**
     * Time of the last pause in milliseconds, written by LoginScreen on pause and after a
     * successful PIN check.
     */
    public long mLastPause;

	@Override
    public void onCreate() {
        try {
            // Forces the AsyncTask class to load during application start on the main thread; any
            // failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignore) {
            // ignored
        }

	   typefaces =
                new TypefaceCollection.Builder()
                        .set(0, Typeface.createFromAsset(getAssets(), "fonts/century_gothic.ttf"))
                        .set(1, Typeface.createFromAsset(getAssets(), "fonts/century_gothic_bold.ttf"))
                        .create();

        TypefaceHelper.init(typefaces);
    	
	    super.onCreate();		
		DBHelper = new DatabaseHelper(this);
        StoreManager.init(Constants.VER, Constants.APP_BUILD);
	}
	
    /**
     * DBHelper is set only in onCreate, so this works only after the application has been created.
     */
    public static SQLiteDatabase getWritableDatabase() {
		return DBHelper.getWritableDatabase();
	}
    
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig); 
	}

	public TypefaceCollection getCollection() {
		return typefaces;
	}


    /**
     * Synchronized so concurrent callers cannot create two trackers for one name.
     * ECOMMERCE_TRACKER falls through to the global tracker config, and APP_TRACKER_ID is built
     * from PROPERTY_ID.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.app_tracker)
                    : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker)
                    : (trackerId == TrackerName.APP_TRACKER_ID) ? analytics.newTracker(PROPERTY_ID)
                    : analytics.newTracker(R.xml.global_tracker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }
}
