package com.beldetix.hero;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldetix.hero";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fb";
  public static final int VERSION_CODE = 1769;
  public static final String VERSION_NAME = "2.6.977.2";
  public static final String PLATFORM_FAMILY = "Android-fb";
}
