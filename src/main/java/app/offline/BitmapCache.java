/*
 * Keeps decoded bitmaps in memory keyed by URL, in an LRU cache sized from the app's memory class;
 * get reports a miss and put does nothing when the cache could not be built.
 */
package app.offline;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapCache {

    public static BitmapCache instance;
    public static LruCache<String, Bitmap> cache;

    public static BitmapCache getInstance(Context context) {
        if (null == instance) {
            instance = new BitmapCache(context);
        }
        return instance;
    }

    public BitmapCache(Context context) {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (null != manager) {
            // アプリに割り当て可能なメモリサイズから占有可能サイズを決定する
            int maximumSize = (manager.getMemoryClass() * 1024 * 1024) / 8;
            // The limit is one eighth of the memory class in bytes, e.g. a 64 MB class gives
            // 8388608; sizeOf counts each bitmap's bytes, so the limit and the entries share one
            // unit.
            cache = new LruCache<String, Bitmap>(maximumSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
    }

    public Bitmap get(String url) {
        if (null == cache) {
            return null;
        }
        return cache.get(url);
    }

    public void put(String url, Bitmap bitmap) {
        if (null == cache) {
            return;
        }
        if (null == bitmap) {
            return;
        }
        cache.put(url, bitmap);
    }
}
