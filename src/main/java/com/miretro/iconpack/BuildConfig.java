package com.miretro.iconpack;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.iconpack"; public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false; public static final int VERSION_CODE = 92; public static final String VERSION_NAME = "9.1";
}
