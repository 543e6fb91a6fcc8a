// Stand-in for Firebase Realtime Database: the SDK's key rules and push ids (Firebase is not served by any registry).
package com.google.firebase.database;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Keys and paths: key order (keys that are 32-bit integers first, by value, then the rest as
 * strings), key validation, and push ids (8 characters of time then 12 random ones, so later
 * pushes sort after earlier ones).
 */
final class Keys {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static long lastPushTime = 0L;
    private static final int[] lastRandChars = new int[12];

    static final Comparator<String> ORDER = (a, b) -> {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            int c = Integer.compare(ia, ib);
            return c != 0 ? c : Integer.compare(a.length(), b.length());
        }
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    };

    private Keys() {
    }

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11 || (key.length() > 1 && (key.charAt(0) == '0' || key.startsWith("-0")))) {
            return key.equals("0") ? 0 : null;
        }
        try {
            return Integer.parseInt(key);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Control characters (U+0000 to U+001F and U+007F) pass here; the SDK rejects them in keys as
     * well.
     */
    static void validateKey(String key) {
        if (key.isEmpty() || key.contains(".") && !key.equals(".info") || key.contains("#") || key.contains("$")
                || key.contains("[") || key.contains("]") || key.contains("/")) {
            throw new DatabaseException("Invalid key: " + key + ". Keys must not contain '/', '.', '#', '$', '[', or ']'");
        }
    }

    static List<String> parsePath(List<String> base, String path) {
        List<String> result = new ArrayList<>(base);
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            if (part.contains(".") && !(part.equals(".info") && result.isEmpty()) || part.contains("#") || part.contains("$")
                    || part.contains("[") || part.contains("]")) {
                throw new DatabaseException("Invalid Firebase Database path: " + path + ". Firebase Database paths must not contain '.', '#', '$', '[', or ']'");
            }
            result.add(part);
        }
        return result;
    }

    static synchronized String pushKey(long now) {
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] id = new char[20];
        long time = now;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (time % 64));
            time /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                lastRandChars[i] = RANDOM.nextInt(64);
            }
        } else {
            int i;
            for (i = 11; i >= 0 && lastRandChars[i] == 63; i--) {
                lastRandChars[i] = 0;
            }
            if (i >= 0) {
                lastRandChars[i]++;
            }
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(lastRandChars[i]);
        }
        return new String(id);
    }
}
