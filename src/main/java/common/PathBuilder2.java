package common;

/**
 * Starts a path, or any text, from two parts; the caller goes on appending to it.
 */
public final class PathBuilder2 {
    private PathBuilder2() {
    }

    public static StringBuilder join(String head, String tail) {
        return new StringBuilder().append(head).append(tail);
    }
}
