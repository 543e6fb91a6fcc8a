// Stand-in for Firebase Auth: com.google.firebase.auth.GoogleAuthProvider (not served by any registry).
package com.google.firebase.auth;

/**
 * Credentials from a Google sign-in.
 */
public class GoogleAuthProvider {
    public static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null && accessToken == null) {
            throw new IllegalArgumentException("Must specify an idToken or an accessToken.");
        }
        return new AuthCredential(PROVIDER_ID, idToken != null ? idToken : accessToken, null);
    }
}
