package app.util;

import java.util.HashMap;

public final class MapPairs {

    /**
     * Puts the pairs in this order, so if the keys are equal the second value replaces the first.
     */
    public static Integer putPair(HashMap<Integer, String> map, Integer firstKey, String firstValue, int secondKey, String secondValue) {
        map.put(firstKey, firstValue);
        Integer key = secondKey;
        map.put(key, secondValue);
        return key;
    }

}
