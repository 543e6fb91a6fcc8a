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
    private String displayName;
    private Uri photoUrl;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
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
