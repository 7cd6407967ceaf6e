package com.elnorex.phonelocation;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dranenix.mobileloc";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "v422240";
  public static final int VERSION_CODE = 422240;
  public static final String VERSION_NAME = "4.2.2.2.4.0";
}
