// Stand-in for Crashlytics: com.crashlytics.android.core.CrashlyticsCore (not served by any registry).
package com.crashlytics.android.core;

/**
 * Crash reporting. Nothing is sent, and nobody reads back the keys, log lines and non-fatal
 * exceptions it is told, so it keeps none.
 */
public class CrashlyticsCore {
    public void setString(String key, String value) {
    }

    public void log(String msg) {
    }

    public void logException(Throwable throwable) {
    }
}
