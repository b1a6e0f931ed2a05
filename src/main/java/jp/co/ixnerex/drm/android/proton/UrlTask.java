package jp.co.ixnerex.drm.android.proton;

/**
 * Types exchanged with the native proton library through Trans.
 */
public class UrlTask {

    /**
     * The agent that Trans holds for the native side.
     */
    public interface Agent {
    }

    /**
     * A result returned by Trans.first and Trans.next.
     */
    public static class Response {
    }
}
