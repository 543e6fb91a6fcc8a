// Stand-in for Google Play services Maps: com.google.android.gms.maps.model.MapStyleOptions (not served by any registry).
package com.google.android.gms.maps.model;

import android.content.Context;
import android.content.res.Resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A JSON map style. The stand-in map draws nothing, so the style's text is not kept.
 */
public final class MapStyleOptions {
    private MapStyleOptions() {
    }

    /**
     * Opens the raw resource the style is in.
     * @throws Resources.NotFoundException when the resource cannot be read
     */
    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) throws Resources.NotFoundException {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions();
        } catch (IOException e) {
            throw new Resources.NotFoundException("Failed to read resource " + resourceId + ": " + e);
        }
    }
}
