// Stand-in for Crashlytics: com.crashlytics.android.core.CrashlyticsCore (not served by any registry).
package com.crashlytics.android.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Crash reporting. Nothing is sent: it keeps the keys, log lines and non-fatal exceptions it is
 * told.
 */
public class CrashlyticsCore {
    private final Map<String, String> keys = new LinkedHashMap<>();
    private final List<String> logs = new ArrayList<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    public synchronized void setString(String key, String value) {
        keys.put(key, value);
    }

    public synchronized void log(String msg) {
        logs.add(msg);
    }

    public synchronized void logException(Throwable throwable) {
        if (throwable != null) {
            exceptions.add(throwable);
        }
    }

    /** The keys set so far. (Stand-in accessor.) */
    public synchronized Map<String, String> getKeys() {
        return new LinkedHashMap<>(keys);
    }

    /** The log lines so far. (Stand-in accessor.) */
    public synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }

    /** The non-fatal exceptions logged so far. (Stand-in accessor.) */
    public synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
