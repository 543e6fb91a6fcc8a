// Stand-in for Google Play services base: com.google.android.gms.common.GooglePlayServicesUtil (not served by any registry).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

/**
 * The older static face of {@link GoogleApiAvailability}.
 */
public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    @Deprecated
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
    }
}
