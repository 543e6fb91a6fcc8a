package com.calvalio.CTPM.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;

/**
 * A user's mark that a topic is resolved, stored under the topic's resolves/ by user id.
 */
public class Resolve implements Serializable {
    private static final long serialVersionUID = 2958017634426021883L;

    /**
     * Key of the caption message posted when the topic was marked resolved, removed again when it
     * is reopened.
     */
    public String item_id;
    /**
     * Replaced by the server with the write time.
     */
    public Object created_at = ServerValue.TIMESTAMP;

    /**
     * Needed to read a resolve back from the database; item_id stays null until it is set.
     */
    public Resolve() {
    }

    /**
     * Until the server time has been read back, the local clock stands in for it.
     */
    @Exclude
    public long getCreatedAt() {
        return created_at instanceof Long ? (Long) created_at : System.currentTimeMillis();
    }
}
