package zensato.com.ocslibapi;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
