package strings;

/**
 * Starts a path, or any text, that the caller goes on appending to.
 */
public final class PathBuilder {
    private PathBuilder() {
    }

    public static StringBuilder create(String head) {
        return new StringBuilder().append(head);
    }

    /** Starts it from two parts. */
    public static StringBuilder create(String head, String tail) {
        return new StringBuilder().append(head).append(tail);
    }
}
