package app.offline.support;

// Builds prefix followed by a number, with the builder presized to the given capacity.
public final class TextBuilder {
    /**
     * Capacity only, and a negative one throws. For example, (16, "id", 5) gives "id5".
     */
    public static String concatenate(int bitrate, String prefix, int length) {
        return new StringBuilder(bitrate).append(prefix).append(length).toString();
    }
}
