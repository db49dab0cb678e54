package com.ralronia.aegis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);

  public static final String LIBRARY_PACKAGE_NAME = "com.ralronia.aegis";

  public static final String BUILD_TYPE = "release";

  public static final int VDO_VERSION_CODE = 145;

  public static final String VDO_VERSION_NAME = "1.29.8";

  public static final String MEDIA3_VERSION = "1.8.0";

  public static final String BASE_URL_DEV = "https://dev.video-platform.example";

  public static final String BASE_URL_META = "https://meta.video-platform.example";
}
