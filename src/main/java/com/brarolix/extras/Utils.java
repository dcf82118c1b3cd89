/*
 * Loads the image for a URL from Volley's on-disk cache alone, with a drawable resource as the
 * fallback.
 */
package com.brarolix.extras;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.volley.Cache;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

public class Utils {

    /**
     * Volley.newRequestQueue keeps its disk cache in this folder under the cache dir.
     */
    private static final String VOLLEY_CACHE_DIR = "volley";

    /**
     * Reads only Volley's disk cache, where a Volley request for url left the image, and makes no
     * network request. Falls back to defaultIcon when the url is not cached or doesn't decode.
     */
    public static Bitmap getBitmapFormUrl(Context context, String url, int defaultIcon) {
        // A fresh DiskBasedCache over the same folder is built on each call, so it sees whatever
        // the activity's request queue has written there.
        DiskBasedCache cache = new DiskBasedCache(new File(context.getCacheDir(), VOLLEY_CACHE_DIR));
        // A DiskBasedCache answers nothing until it has read its folder.
        cache.initialize();
        Cache.Entry entry = cache.get(url);

        Bitmap bitmap = null;
        if (entry != null) {
            bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
        }
        // Reached both when there is no entry and when its bytes don't decode into a bitmap.
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(context.getResources(), defaultIcon);
        }
        return bitmap;
    }
}
