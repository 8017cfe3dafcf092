package in.qall.mobile;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "in.qall.mobile";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1000000;
    public static final String VERSION_NAME = "1.0.0-beta.28";
    public static final boolean SDK_JAVA_LOGCAT = false;
    public static final boolean PUSH_CONFIGURED = true;
}
