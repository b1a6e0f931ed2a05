package extras;

import java.util.HashMap;

/**
 * エクストラデータ処理のヘルパー。
 */
public final class ExtrasPacker {
    /**
     * 指定された値、名前をマップに入れる。
     * @param v1    値1。
     * @param m     埋めるマップ。
     * @param k1    名前1。
     * @param v2    値2。
     * @param k2    名前2。
     * @param v3    値3。
     * @param k3    名前3。
     * @param v4    値4。
     * @param k4    名前4。
     */
    public static void putEntries(int v1, HashMap m, String k1, int v2, String k2, int v3, String k3, int v4, String k4) {
        // Each int is boxed to an Integer; if two names are equal, the later value replaces the
        // earlier one.
        m.put(k1, v1);
        m.put(k2, v2);
        m.put(k3, v3);
        m.put(k4, v4);
    }
}
