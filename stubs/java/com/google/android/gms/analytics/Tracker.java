// Stand-in for Google Analytics (Play services): com.google.android.gms.analytics.Tracker (not served by any registry).
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tracker. Nothing goes on the network: it keeps every hit it is sent, each with the tracker's
 * own parameters (such as the screen name, "&cd") merged in.
 */
public class Tracker {
    private final int configResId;
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void set(String key, String value) {
        if (value == null) {
            params.remove(key);
        } else {
            params.put(key, value);
        }
    }

    public String get(String key) {
        return params.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(this.params);
        if (params != null) {
            hit.putAll(params);
        }
        sentHits.add(hit);
    }

    /** The hits sent so far, oldest first. (Stand-in accessor.) */
    public synchronized List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sentHits);
    }

    /** The tracker configuration resource it was made with. (Stand-in accessor.) */
    public int getConfigResId() {
        return configResId;
    }
}
