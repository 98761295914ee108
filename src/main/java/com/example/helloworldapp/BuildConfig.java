package com.example.helloworldapp;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.example.helloworldapp";

  public static final String BUILD_TYPE = "release";

  public static final boolean DEBUG = false;

  public static final int VERSION_CODE = 10;

  public static final String VERSION_NAME = "2.0.0";
}
