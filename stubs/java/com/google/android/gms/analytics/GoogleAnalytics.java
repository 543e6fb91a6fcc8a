// Stand-in for Google Analytics (Play services): com.google.android.gms.analytics.GoogleAnalytics (not served by any registry).
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Makes trackers; nothing goes on the network.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GoogleAnalytics(app);
        }
        return instance;
    }

    /**
     * Ignores configResId; the library reads that XML resource.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
