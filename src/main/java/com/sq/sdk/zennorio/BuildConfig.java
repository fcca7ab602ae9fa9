package com.sq.sdk.zennorio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.sq.sdk.zennorio";
  @Deprecated
  public static final String APPLICATION_ID = "com.sq.sdk.zennorio";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "g9377_stream";
  public static final int VERSION_CODE = 104;
  public static final String VERSION_NAME = "1.0.4";
  public static final String CHANNEL = "9377app";
  public static final String MEMID_SQC = "172";
  public static final String MEMID_YYX = "604";
  public static final String PID_SQC = "13300000106";
  public static final String PID_YYX = "13200000267";
  public static final String SERVICE_TYPE = "boxstream";
}
