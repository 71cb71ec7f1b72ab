/*
 * Caches typefaces loaded from app assets, keyed by path, so each font is read once.
 */
package com.sollaza.websis.data;

import android.content.Context;
import android.graphics.Typeface;

public class TypefaceCache {

    private static final java.util.HashMap<String, Typeface> typefaceCache = new java.util.HashMap<>();

    public static Typeface loadTypeface(String path, Context context) {
        // A failed load returns null and is not cached, so the next call tries again.
        Typeface typeFaceLoaded = typefaceCache.get(path);
        if (typeFaceLoaded == null) {
            try {
                typeFaceLoaded = Typeface.createFromAsset(context.getAssets(), path);
            } catch (Exception ex) {
                return null;
            }
            typefaceCache.put(path, typeFaceLoaded);
        }
        return typeFaceLoaded;
    }
}
