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
}
