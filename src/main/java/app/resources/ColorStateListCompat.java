/*
 * Resolves a color state list resource for a Context. On API 23 and above it defers to the
 * platform. Below that it keeps a per-Context cache keyed by resource id and guarded by one lock,
 * and drops an entry when the Context's current Configuration no longer equals the one stored with
 * it. On a cache miss it reads the resource value into a per-thread TypedValue, inflates XML for
 * non-color types and caches any result; otherwise it falls back to Resources.getColorStateList.
 * Drawables are fetched through appcompat's ResourceManagerInternal.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.appcompat.widget.ResourceManagerInternal;

import androidx.core.content.res.ColorStateListInflaterCompat;

import java.util.WeakHashMap;

@SuppressLint("RestrictedAPI")
public final class ColorStateListCompat
{
    public static final ThreadLocal<TypedValue> tempValue = new ThreadLocal<>();
    /**
     * WeakHashMap lets a Context be collected once nothing else holds it; the SparseArray maps
     * resource id to entry.
     */
    public static final WeakHashMap<Context, SparseArray<ColorStateListEntry>> colorStateListCache = new WeakHashMap<>(0);
    public static final Object cacheLock = new Object();

    public static ColorStateList getColorStateList(Context context, int resId)
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return context.getColorStateList(resId);
        }

        // Attempt to retrieve the cached ColorStateList
        ColorStateList cachedColorStateList = null;
        synchronized (cacheLock)
        {
            SparseArray<ColorStateListEntry> colorStateListEntries = colorStateListCache.get(context);
            if (colorStateListEntries != null && colorStateListEntries.size() > 0)
            {
                ColorStateListEntry colorStateListEntry = colorStateListEntries.get(resId);
                if (colorStateListEntry != null)
                {
                    // A stale entry, such as one cached in portrait and read after rotating to
                    // landscape, is removed so the list is inflated again for the new
                    // configuration.
                    if (colorStateListEntry.configuration.equals(context.getResources().getConfiguration()))
                    {
                        cachedColorStateList = colorStateListEntry.colorStateList;
                    }
                    else
                    {
                        colorStateListEntries.remove(resId);
                    }
                }
            }
        }

        if (cachedColorStateList != null)
        {
            return cachedColorStateList;
        }

        final Resources resources = context.getResources();
        ColorStateList colorStateList = null;
        // One TypedValue is reused per thread to avoid allocating on each call; the lock is not
        // held here, so two threads may inflate the same id.
        TypedValue typedValue = tempValue.get();
        if (typedValue == null)
        {
            typedValue = new TypedValue();
            tempValue.set(typedValue);
        }

        resources.getValue(resId, typedValue, true);
        // Plain color values are not inflated from XML
        if (typedValue.type < TypedValue.TYPE_FIRST_COLOR_INT || typedValue.type > TypedValue.TYPE_LAST_COLOR_INT)
        {
            final XmlResourceParser xmlParser = resources.getXml(resId);
            try
            {
                // Any inflation failure is swallowed, which leaves colorStateList null so the
                // final fallback is used.
                colorStateList = ColorStateListInflaterCompat.createFromXml(resources, xmlParser, context.getTheme());
            }
            catch (Exception e)
            {
            }
        }

        if (colorStateList != null)
        {
            synchronized (cacheLock)
            {
                SparseArray<ColorStateListEntry> entries = colorStateListCache.get(context);
                if (entries == null)
                {
                    entries = new SparseArray<>();
                    colorStateListCache.put(context, entries);
                }
                entries.append(resId, new ColorStateListEntry(colorStateList, context.getResources().getConfiguration()));
            }

            return colorStateList;
        }

        // Reached for color values or failed inflation; the first branch already returned on API
        // 23 and above, so only the Resources call runs here.
        return Build.VERSION.SDK_INT >= 23 ? context.getColorStateList(resId) : context.getResources().getColorStateList(resId);
    }

    public static Drawable getDrawable(Context context, int resourceId)
    {
        final ResourceManagerInternal resourceManager = ResourceManagerInternal.get();
        return resourceManager.getDrawable(context, resourceId);
    }

    public static class ColorStateListEntry
    {
        public final ColorStateList colorStateList;
        public final Configuration configuration;

        public ColorStateListEntry(ColorStateList colorList, Configuration config)
        {
            colorStateList = colorList;
            configuration = config;
        }
    }
}
