package com.torlerel.qiqilaiyifan;

public final class BuildConfig {
   public static final String APPLICATION_ID = "com.torlerel.zzmjvn";
   public static final String BUILD_TYPE = "release";
   public static final boolean DEBUG = false;
   public static final String FLAVOR = "zzmjvn";
   public static final int VERSION_CODE = 15;
   public static final String VERSION_NAME = "1.0.3";
}
