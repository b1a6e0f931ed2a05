package app.offline.support;

public final class TextConcat {

    /**
     * capacity only sets the initial size. The builder grows past it when the strings are longer.
     */
    public static StringBuilder concatenate(int capacity, String first, String second, String third, String fourth) {
        return new StringBuilder(capacity).append(first).append(second).append(third).append(fourth);
    }

}
