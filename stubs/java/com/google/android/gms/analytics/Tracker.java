// Stand-in for Google Analytics (Play services): com.google.android.gms.analytics.Tracker (not served by any registry).
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * A tracker. Nothing goes on the network, and nobody reads back its parameters or hits, so it
 * keeps none.
 */
public class Tracker {
    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
