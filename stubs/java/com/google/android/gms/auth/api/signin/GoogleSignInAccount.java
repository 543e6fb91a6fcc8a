// Stand-in for Google Play services auth: com.google.android.gms.auth.api.signin.GoogleSignInAccount (not served by any registry).
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.io.Serializable;

/**
 * The Google account a sign-in gave: id, ID token and profile.
 */
public class GoogleSignInAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final String photoUrl;

    /**
     * Stand-in plumbing: the account the sign-in activity puts in its result.
     */
    public GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl != null ? photoUrl.toString() : null;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl != null ? Uri.parse(photoUrl) : null;
    }
}
