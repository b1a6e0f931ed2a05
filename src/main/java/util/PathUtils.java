package util;

/**
 * Joins a path, or any text, from its parts.
 */
public final class PathUtils {
    private PathUtils() {
    }

    public static String concat(String head, String tail) {
        return head + tail;
    }
}
