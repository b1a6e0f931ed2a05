package util;

/**
 * Enum values that the code carries as ints: 0 stands for null, and each constant for its
 * ordinal + 1.
 */
public final class ContentTypes {
    private ContentTypes() {
    }

    /** Returns the ordinal of the constant that value stands for; 0 (null) throws. */
    public static int ordinal(int value) {
        if (value == 0) {
            throw new NullPointerException();
        }
        return value - 1;
    }
}
