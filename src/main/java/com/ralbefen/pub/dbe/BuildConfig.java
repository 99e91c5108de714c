package com.ralbefen.pub.dbe;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ralbefen.pub.dbe";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "game";
  public static final int VERSION_CODE = 408;
  public static final String VERSION_NAME = "1.5.0";
}
