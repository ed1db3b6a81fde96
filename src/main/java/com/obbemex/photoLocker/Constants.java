/*
 * Holds the app-wide constant values: preference keys, storage folder and file names, intent extra
 * keys, store and sharing URIs, and build flags. Most members are static final and fixed at
 * compile time. The ad unit identifiers and the VER and APP_BUILD build selectors are plain
 * mutable statics, so any code that assigns them changes what every later reader sees, including
 * isPro().
 */
package com.obbemex.photoLocker;

import com.obbemex.houseads2.library.store.StoreManager;

public class Constants {
    public static final String CONFIG_NAME = ".config";

    public static final String ENCRYPTED_FILE_EXTENSION = ".pl";

    public static final String PREFS_KEY = "SECRET_KEY";

    /**
     * Holds the same text as PREFS_KEY, so both names address one preference entry.
     */
    public static final String PREFS_PHOTO_KEY = "SECRET_KEY";

    public static final String THUMBS_PATH = ".thumbs";

    public static final String FOLDER_STORAGE = ".PL";

    /**
     * Has the same value as FOLDER_STORAGE, so the generic and image storage names resolve to one
     * folder name, while videos use VIDEO_FOLDER_STORAGE.
     */
    public static final String IMAGE_FOLDER_STORAGE = ".PL";

    public static final String VIDEO_FOLDER_STORAGE = ".VL";

    public static final String PREFS_DONOT_SHOW = "PREFS_HELP";

    public static final String PREFS_INITIAL_SETUP = "PREFS_INITIAL_SETUP";

    public static final String PREFS_THUMBNAIL_SIZE = "PREFS_THUMB_SIZE";

    public static final String PREFS_SLIDE_DELAY = "mSlideDelay";

    public static final String MP = "K/JFSGE54oX6q+M=";

    public static final String MK = "OvlICzZp7JDPlbuUoN/o0S0TxFXThm2P6rZO/IfP";

    public static final boolean isDelete = true;

    public static final String ADMOB_PUBLISHER = "YOUR_ADMOB_PUBLISHER_ID";

    public static final String DEFAULT_EMAIL = "contact@lockerapp.example";

    public static final String OM = "pinrecovery@lockerapp.example";

    public static final String PHOTO_LOCKER_PRO_PACKAGE = "com.obbemex.photoLocker10jp";

    /**
     * LockersLauncher uses this as the target package of the broadcast whose action is
     * CUSTOM_INTENT_URI, so this value and that action travel together.
     */
    public static final String PHOTO_LOCKER_PACKAGE = "com.obbemex.videolocker10";

    public static final String PHOTO_LOCKER_CLASS_NAME = "com.obbemex.photoLockerjp.PhotoLocker";

    public static final String CUSTOM_INTENT_URI = "com.obbemex.videolocker10.broadcast.main";

    public static final String INTENT_ALBUM_PATH = "INTENT_ALBUM_PATH";

    public static final String INTENT_PICTURE_ARRAY_ID = "INTENT_PICTURE_ID";

    public static final String INTENT_SLIDE_SHOW = "INTENT_SLIDE_SHOW";

    public static final String INTENT_SELECTED_ITEM = "INTENT_SELECTED_ITEM";

    public static final String INTENT_BYPASS = "INTENT_BYPASS";

    public static final String FOLDER_ID = "folder_id";

    public static final String QUERY_IMAGE = "image";

    public static final String QUERY_VIDEO = "video";

    public static final String QUERY_ALL = "all";

    /**
     * Points at the same package id as PHOTO_LOCKER_PRO_PACKAGE and SAMSUNG_APPSTORE_URI, so a
     * change to that id touches all three.
     */
    public static final String MARKET_URI = "market://details?id=com.obbemex.photoLocker10jp";

    public static final String MARKET_URI_BY_OBBEMEX = "market://search?q=pub:\"Example+Publisher\"";

    public static final String AMAZON_URI_BY_OBBEMEX = "http://www.amazon.com/gp/mas/dl/android?p=[packagename]&showAll=1";

    public static final int SHORTEN_COUNT = 15;

    public static final boolean ANALYTICS_ON = false;

    public static final boolean MULTILANGUAGE_ON = false;

    public static final String TSTORE_PID_LITE = "YOUR_TSTORE_PID_LITE";

    public static final String TSTORE_PID_PRO = "YOUR_TSTORE_PID_PRO";

    public static final String SAMSUNG_APPSTORE_URI = "samsungapps://ProductDetail/com.obbemex.photoLocker10jp";

    // Galaxy Apps Seller ID
    public static final String SAMSUNG_SELLER_ID = "YOUR_SAMSUNG_SELLER_ID";

    // Galaxy Apps Seller URI
    public static final String SAMSUNG_SELLER_URI = "samsungapps://SellerDetail/" + SAMSUNG_SELLER_ID;

    public static final int ERR_COUNT_MAX = 5;

    public static final boolean SHOW_HOUSE_ADS = false;

    /**
     * Sentinel for "no valid id".
     */
    public static final int INVALID_ID = -1;

    public static String MY_INTERSTITIAL_UNIT_ID = "YOUR_INTERSTITIAL_UNIT_ID";

    public static String MOPUB_ADD_UNIT_ID = "";

    public static String FACEBOOK_PLACEMENT_ID = null;

    // Build type (lite or pro)
    public static StoreManager.VERSION VER = StoreManager.VERSION.LITE;

    // Target store of the build
    public static StoreManager.STORE APP_BUILD = StoreManager.STORE.PLAY;

    /**
     * Reads the mutable VER field on every call, so the answer follows any runtime reassignment of
     * VER. It is true only for StoreManager.VERSION.PRO.
     */
    public static boolean isPro() {
        boolean isPro = (VER == StoreManager.VERSION.PRO);
        return isPro;
    }

}
