package net.prilenix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.prilenix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 25900;
  public static final String VERSION_NAME = "2.59.0";
}
