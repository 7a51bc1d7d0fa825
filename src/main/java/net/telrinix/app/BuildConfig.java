package net.telrinix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.telrinix.nazer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3513384;
  public static final String VERSION_NAME = "3.3513.384";
  public static final String BASE_URL = "https://app.example/api/";
  public static final String UPLOAD_URL = "https://app.example/uploads/";
}
