package app.offline.support;

public final class TextConcat {

    /**
     * i only sets the initial capacity. The builder grows past it when the strings are longer.
     */
    public static StringBuilder concatenate(int i, String str, String str2, String str3, String str4) {
        return new StringBuilder(i).append(str).append(str2).append(str3).append(str4);
    }

}
