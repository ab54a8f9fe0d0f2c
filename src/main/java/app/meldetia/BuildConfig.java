package app.meldetia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.meldetia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 162;
  public static final String VERSION_NAME = "1.162";
  public static final String FIREBASE_API_KEY = "YOUR_FIREBASE_API_KEY";
}
