// Stand-in for Google Play services auth: com.google.android.gms.auth.api.signin.GoogleSignInAccount (not served by any registry).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

/**
 * The Google account a sign-in gave: ID token and profile.
 */
public class GoogleSignInAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String idToken;
    private final String displayName;
    private final String photoUrl;

    /**
     * Stand-in plumbing: the account the sign-in activity puts in its result.
     */
    public GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
        // id and email are dropped; the library returns them.
        this.idToken = idToken;
        this.displayName = displayName;
        this.photoUrl = photoUrl != null ? photoUrl.toString() : null;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }
}
