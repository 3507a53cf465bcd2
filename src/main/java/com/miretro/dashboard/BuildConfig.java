package com.miretro.dashboard;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.example.iconpack";

  public static final int VERSION_CODE = 93;

  public static final String VERSION_NAME = "9.2";

  public static final String BUILD_TYPE = "release";

  public static final String PLAY_APPLICATION_ID = "com.example.iconpack";
}
