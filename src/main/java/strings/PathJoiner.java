package strings;

/**
 * Joins a path, or any text, from its parts.
 */
public final class PathJoiner {
    private PathJoiner() {
    }

    /** Joins the parts in the given builder. */
    public static String join(StringBuilder sb, String head, String tail) {
        return sb.append(head).append(tail).toString();
    }

    public static String join(String head, String middle, String tail) {
        return head + middle + tail;
    }
}
