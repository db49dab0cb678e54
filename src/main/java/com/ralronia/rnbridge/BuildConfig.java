package com.ralronia.rnbridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.ralronia.rnbridge";
  public static final String BUILD_TYPE = "release";
  public static final int VDO_VERSION_CODE = 58;
  public static final String VDO_VERSION_NAME = "2.0.0";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
