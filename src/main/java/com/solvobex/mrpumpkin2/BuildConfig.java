package com.solvobex.mrpumpkin2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.solvobex.mrpumpkin2.cn";
  public static final String BUILD_TYPE = "releasev2";
  public static final String FLAVOR = "taptap";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "1.0.15";
}
