package app.norvitix.android;

public final class BuildConfig {
  public static final String APPLICATION_ID = "app.norvitix.android";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
  public static final boolean FIREBASE_CONFIGURED = true;
}
