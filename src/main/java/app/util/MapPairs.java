package app.util;

import java.util.HashMap;

public final class MapPairs {

    /**
     * Puts the pairs in this order, so if i1 equals i2 the second value replaces the first.
     */
    public static Integer putPair(HashMap<Integer, String> reader, Integer i1, String s1, int i2, String s2) {
        reader.put(i1, s1);
        Integer key = i2;
        reader.put(key, s2);
        return key;
    }

}
