// Stand-in for Firebase Auth: com.google.firebase.auth.AuthCredential (not served by any registry).
package com.google.firebase.auth;

/**
 * What a provider sign-in gave: the provider and its tokens.
 */
public class AuthCredential {
    private final String provider;
    private final String token;
    private final String secret;

    AuthCredential(String provider, String token, String secret) {
        this.provider = provider;
        this.token = token;
        this.secret = secret;
    }

    public String getProvider() {
        return provider;
    }

    String getToken() {
        return token;
    }

    String getSecret() {
        return secret;
    }
}
