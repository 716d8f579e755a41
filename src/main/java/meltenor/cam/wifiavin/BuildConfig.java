package meltenor.cam.wifiavin;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
