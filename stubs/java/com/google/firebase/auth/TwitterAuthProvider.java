// Stand-in for Firebase Auth: com.google.firebase.auth.TwitterAuthProvider (not served by any registry).
package com.google.firebase.auth;

/**
 * Credentials from a Twitter login.
 */
public class TwitterAuthProvider {
    public static final String PROVIDER_ID = "twitter.com";

    private TwitterAuthProvider() {
    }

    public static AuthCredential getCredential(String token, String secret) {
        if (token == null || token.isEmpty() || secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return new AuthCredential(PROVIDER_ID, token, secret);
    }
}
