package app.text;

/**
 * Appends a number to a text.
 */
public final class TextHelper {
    private TextHelper() {
    }

    public static String format(String head, int number) {
        return head + number;
    }
}
