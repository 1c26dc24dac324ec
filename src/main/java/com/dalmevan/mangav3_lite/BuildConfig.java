package com.dalmevan.mangav3_lite;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.mangaworld_lite";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "lite";
  public static final int VERSION_CODE = 24;
  public static final String VERSION_NAME = "2016.02.05";
  public static final int miapp_version = 1;
}
