package com.belbedex.xhwty;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belbedex.xhwty";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Doudi";
  public static final int VERSION_CODE = 113;
  public static final String VERSION_NAME = "2.8.3";
}
