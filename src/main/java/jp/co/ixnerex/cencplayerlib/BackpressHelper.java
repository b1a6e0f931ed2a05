package jp.co.ixnerex.cencplayerlib;

/**
 * Names the activity that a quit link starts with the extra "close_myself": the home activity.
 */
public final class BackpressHelper {
    private BackpressHelper() {
    }

    public static Class<?> getTargetClass() throws ClassNotFoundException {
        return Class.forName("jp.co.ixnerex.cencplayerlib.offline.app.HomeActivity");
    }
}
