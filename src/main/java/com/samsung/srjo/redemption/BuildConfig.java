package com.samsung.srjo.redemption;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.samsung.srjo.redemption";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.1.37";
  public static final boolean RINGTONE_CUTTER_ENABLED = false;
  public static final String SERVER_CONTEXT = "redemption-admin";
  public static final String SERVER_URL = "portal.service-host.example/";
  public static final String ITTERATION = "15";
  public static final boolean HTTPS_ENABLED = true;
  public static final boolean SHOW_EXPERIMENTAL = false;
}
