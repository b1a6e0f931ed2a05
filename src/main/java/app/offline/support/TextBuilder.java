package app.offline.support;

// Builds prefix followed by a number, with the builder presized to the given capacity.
public final class TextBuilder {
    /**
     * Capacity only, and a negative one throws. For example, (16, "id", 5) gives "id5".
     */
    public static String concatenate(int capacity, String prefix, int number) {
        return new StringBuilder(capacity).append(prefix).append(number).toString();
    }
}
