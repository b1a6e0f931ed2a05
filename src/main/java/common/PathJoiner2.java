package common;

/**
 * Joins a path, or any text, from three parts.
 */
public final class PathJoiner2 {
    private PathJoiner2() {
    }

    public static String join(String head, String middle, String tail) {
        return head + middle + tail;
    }
}
