// Stand-in for Firebase Auth: com.google.firebase.auth.UserProfileChangeRequest (not served by any registry).
package com.google.firebase.auth;

import android.net.Uri;

/**
 * A change of the signed-in user's name and/or photo; a part not set is left as it is.
 */
public class UserProfileChangeRequest {
    private final String displayName;
    private final Uri photoUri;
    private final boolean displayNameSet;
    private final boolean photoUriSet;

    private UserProfileChangeRequest(Builder builder) {
        this.displayName = builder.displayName;
        this.photoUri = builder.photoUri;
        this.displayNameSet = builder.displayNameSet;
        this.photoUriSet = builder.photoUriSet;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    boolean isDisplayNameSet() {
        return displayNameSet;
    }

    boolean isPhotoUriSet() {
        return photoUriSet;
    }

    public static class Builder {
        private String displayName;
        private Uri photoUri;
        private boolean displayNameSet;
        private boolean photoUriSet;

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            this.displayNameSet = true;
            return this;
        }

        public Builder setPhotoUri(Uri photoUri) {
            this.photoUri = photoUri;
            this.photoUriSet = true;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(this);
        }
    }
}
