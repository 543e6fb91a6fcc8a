// Stand-in for Google Play services GCM: com.google.android.gms.gcm.GoogleCloudMessaging (not served by any registry).
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * GCM registration. There is no GCM server: register gives a random registration token, the same
 * one for the same senders for as long as the process lives.
 */
public class GoogleCloudMessaging {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    private static GoogleCloudMessaging instance;

    private final Map<String, String> tokens = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @throws IOException "MAIN_THREAD" when called on the main thread, or when no sender is given
     */
    public synchronized String register(String... senderIds) throws IOException {
        if (Looper.getMainLooper() != null && Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new IOException("MAIN_THREAD");
        }
        if (senderIds == null || senderIds.length == 0) {
            throw new IllegalArgumentException("No senderIds");
        }
        String key = String.join(",", senderIds);
        String token = tokens.get(key);
        if (token == null) {
            StringBuilder sb = new StringBuilder("APA91b");
            // Six prefix characters plus 134 random ones make 140; the SDK's token comes from the
            // server instead.
            for (int i = 0; i < 134; i++) {
                sb.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            token = sb.toString();
            tokens.put(key, token);
        }
        return token;
    }
}
