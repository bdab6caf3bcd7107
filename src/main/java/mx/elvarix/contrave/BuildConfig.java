package mx.elvarix.contrave;

public final class BuildConfig {
    public static final int VERSION_CODE = 4;
    public static final String VERSION_NAME = "1.0.3";
}
