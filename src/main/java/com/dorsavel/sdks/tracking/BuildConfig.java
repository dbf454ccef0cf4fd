package com.dorsavel.sdks.tracking;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.dorsavel.sdks.tracking";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final String CONFIG_API = "https://config.sdk.tracking-service.example/v1/config";
  public static final String DATA_COLLECTION_API = "https://collection.api.tracking-service.example";
  public static final int SDK_VERSION_CODE = 1;
  public static final String SDK_VERSION_NAME = "2.2.3";
}
