package com.landarex.distributor;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.landarex.distributor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 111;
  public static final String VERSION_NAME = "1.1.1";
  public static final String OAK = "YOUR_APP_KEY";
}
