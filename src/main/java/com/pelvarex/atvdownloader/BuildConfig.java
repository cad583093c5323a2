package com.pelvarex.atvdownloader;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.pelvarex.atvdownloader";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "firetv";
  public static final int VERSION_CODE = 2000000071;
  public static final String VERSION_NAME = "71-FireTV";
}
