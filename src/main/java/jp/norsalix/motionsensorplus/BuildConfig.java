package jp.norsalix.motionsensorplus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
