// Stand-in for Firebase Realtime Database: com.google.firebase.database.ServerValue (not served by any registry).
package com.google.firebase.database;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Placeholders the database fills in when it writes them.
 */
public class ServerValue {
    /** Becomes the write time, in milliseconds since the epoch. */
    public static final Map<String, String> TIMESTAMP = createServerValuePlaceholder("timestamp");

    private static Map<String, String> createServerValuePlaceholder(String key) {
        Map<String, String> result = new HashMap<>();
        result.put(".sv", key);
        return Collections.unmodifiableMap(result);
    }
}
