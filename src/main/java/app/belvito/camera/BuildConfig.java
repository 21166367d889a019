package app.belvito.camera;

/**
 * Build constants for the debug build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.belvito.camera";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 40;
    public static final String VERSION_NAME = "0.1.0";
}
