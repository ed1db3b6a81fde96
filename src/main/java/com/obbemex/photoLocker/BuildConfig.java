package com.obbemex.photoLocker;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.obbemex.photolockerjp";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "def_languageLite_jp";
  public static final int VERSION_CODE = 51;
  public static final String VERSION_NAME = "1.2.1";
  // Field from product flavor: def_language
  public static final String FLAVOR_language = "def_language";
  // Field from product flavor: lite_jp
  public static final String FLAVOR_version = "lite_jp";
}
