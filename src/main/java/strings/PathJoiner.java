package strings;

/**
 * Joins a path, or any text, from its parts in the given builder.
 */
public final class PathJoiner {
    private PathJoiner() {
    }

    public static String join(StringBuilder sb, String head, String tail) {
        return sb.append(head).append(tail).toString();
    }
}
