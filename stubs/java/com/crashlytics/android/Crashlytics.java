// Stand-in for Crashlytics: com.crashlytics.android.Crashlytics (not served by any registry).
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

/**
 * The Crashlytics kit. Nothing is sent (see {@link #core}).
 */
public class Crashlytics {
    private static final Crashlytics INSTANCE = new Crashlytics();

    public final CrashlyticsCore core = new CrashlyticsCore();

    private Crashlytics() {
    }

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public static void log(String msg) {
        INSTANCE.core.log(msg);
    }

    public static void logException(Throwable throwable) {
        INSTANCE.core.logException(throwable);
    }
}
