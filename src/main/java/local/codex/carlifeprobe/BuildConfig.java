package local.codex.carlifeprobe;

/** Generated constants for the phone-projection app. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "local.codex.carhome.portable";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.1";
    public static final int VERSION_CODE = 5;
    public static final boolean DEBUG = false;
    public static final boolean WIFI_DIRECT = false;
}
