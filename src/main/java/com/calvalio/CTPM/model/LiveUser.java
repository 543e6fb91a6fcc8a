package com.calvalio.CTPM.model;

import com.google.firebase.auth.FirebaseUser;

import java.io.Serializable;

/**
 * Author of a live topic or message, as stored under users/ and copied into each post.
 */
public class LiveUser implements Serializable {
    private static final long serialVersionUID = -3525719384630911482L;

    /**
     * The public snake_case fields are read and written by name as database keys; renaming one
     * changes the stored key.
     */
    public String id;
    public String display_name;
    /**
     * The user's handle, shown as a badge next to the avatar.
     */
    public String badge;
    public String avatar_url;

    /**
     * Needed to read a user back from the database.
     */
    public LiveUser() {
    }

    public LiveUser(FirebaseUser user) {
        this.id = user.getUid();
        this.display_name = user.getDisplayName();
        // Without a photo, avatar_url stays null; badge is never set here.
        if (user.getPhotoUrl() != null) {
            this.avatar_url = user.getPhotoUrl().toString();
        }
    }
}
