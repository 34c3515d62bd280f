package com.valnomex.whitelabel;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valnomex.wl.hifimusik";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "hifiOchMusik";
    public static final int VERSION_CODE = 96;
    public static final String VERSION_NAME = "3.15.0";
}
