// Stand-in for Firebase Auth: com.google.firebase.auth.FirebaseUser (not served by any registry).
package com.google.firebase.auth;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * The signed-in user: an id made from the credential, and the profile given to updateProfile.
 */
public class FirebaseUser {
    private final String uid;
    private final String providerId;
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid, String providerId) {
        this.uid = uid;
        this.providerId = providerId;
    }

    public String getUid() {
        return uid;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    public boolean isAnonymous() {
        return false;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.isDisplayNameSet()) {
            displayName = request.getDisplayName();
        }
        if (request.isPhotoUriSet()) {
            photoUrl = request.getPhotoUri();
        }
        return Tasks.forResult(null);
    }
}
