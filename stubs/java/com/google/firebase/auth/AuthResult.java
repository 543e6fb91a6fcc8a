// Stand-in for Firebase Auth: com.google.firebase.auth.AuthResult (not served by any registry).
package com.google.firebase.auth;

/**
 * The result of a sign-in. The app reads the user from {@link FirebaseAuth#getCurrentUser()}.
 */
public interface AuthResult {
}
