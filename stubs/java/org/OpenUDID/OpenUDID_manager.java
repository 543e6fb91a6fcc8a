// Stand-in for the OpenUDID device-id helper: org.OpenUDID.OpenUDID_manager (not served by any registry).
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * A device id: random, made once and kept in the preferences "openudid_prefs" under "openudid".
 * sync() loads it (making it the first time); until then there is none.
 */
public class OpenUDID_manager {
    public static final String PREFS_NAME = "openudid_prefs";
    public static final String PREF_KEY = "openudid";

    private static String openUDID = null;
    private static boolean initialized = false;

    private OpenUDID_manager() {
    }

    public static synchronized void sync(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = preferences.getString(PREF_KEY, null);
        if (id == null) {
            id = Long.toHexString(new SecureRandom().nextLong());
            preferences.edit().putString(PREF_KEY, id).apply();
        }
        openUDID = id;
        initialized = true;
    }

    /** The id, or null before sync(). */
    public static synchronized String getOpenUDID() {
        return openUDID;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
