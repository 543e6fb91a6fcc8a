package com.calvalio.CTPM.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.HashMap;
import java.util.Map;

/**
 * Route images received on the wearable, keyed by the image URL the handheld used
 * (NearbyRoute.getImageLeft / getImageRight, with "-vehicle" appended for vehicle images).
 */
public final class RouteBitmapCache {

    /**
     * Static and shared across threads. Every read and write synchronizes on the map itself.
     */
    private static final HashMap<String, Bitmap> bitmaps = new HashMap<>();

    private RouteBitmapCache() {
    }

    /**
     * Adds the images of one nearby result; entries already cached under the same URL are
     * replaced. The map comes from Gson parsing the handheld's HashMap&lt;String, String&gt;
     * into a raw HashMap, so its values are really the Base64 PNG strings. They are decoded
     * here; a real Bitmap is kept as it is, and an empty or undecodable value is skipped.
     */
    @SuppressWarnings("unchecked")
    public static void cacheBitmaps(HashMap<String, Bitmap> routeBitmaps) {
        if (routeBitmaps == null)
            return;

        // Viewing the values as wildcards avoids the implicit Bitmap cast. That cast would throw
        // ClassCastException on the String values Gson actually puts here.
        for (Map.Entry<String, ?> entry : ((Map<String, ?>) (Map<?, ?>) routeBitmaps).entrySet()) {
            Object value = entry.getValue();
            Bitmap bitmap = null;
            if (value instanceof Bitmap) {
                bitmap = (Bitmap) value;
            } else if (value instanceof String && !((String) value).isEmpty()) {
                try {
                    byte[] bytes = Base64.decode((String) value, Base64.NO_WRAP);
                    // decodeByteArray returns null when the bytes are not an image. That entry is
                    // then skipped below.
                    bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // A later entry for the same URL overwrites the earlier bitmap.
            if (entry.getKey() != null && bitmap != null) {
                synchronized (bitmaps) {
                    bitmaps.put(entry.getKey(), bitmap);
                }
            }
        }
    }

    /**
     * Null when the handheld has not sent an image for this URL.
     */
    public static Bitmap getBitmap(String imageUrl) {
        if (imageUrl == null)
            return null;

        synchronized (bitmaps) {
            return bitmaps.get(imageUrl);
        }
    }
}
