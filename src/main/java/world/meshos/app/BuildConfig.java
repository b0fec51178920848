package world.meshos.app;

/**
 * Constants for one Android build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final boolean MESH_NATIVE_CALLS_PREVIEW = false;
    public static final String APPLICATION_ID = "world.meshos.app";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
}
