package com.calvalio.CTPM.model;

import com.firebase.ui.FirebaseModel;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One item of a live topic's thread: a comment, or a caption such as "marked as resolved".
 */
public class Message implements FirebaseModel, Serializable {
    private static final long serialVersionUID = -8211796541962231384L;

    public enum Type {
        Comment,
        Caption
    }

    // ---- Basic fields
    public LiveUser user;
    public String content;
    /**
     * Name of the stop near which the author wrote, null when far from any.
     */
    public String location;
    /**
     * Stored as ordinals of Topic.DisplayType and Type.
     */
    public int display_type = Topic.DisplayType.Default.ordinal();
    /**
     * A new message defaults to a comment with the default display type.
     */
    public int type = Type.Comment.ordinal();
    public HashMap<String, Vote> votes;
    /**
     * Replaced by the server with the write time.
     */
    public Object created_at = ServerValue.TIMESTAMP;
    // ---- End of basic fields

    private String firebaseKey;

    /**
     * Needed to read a message back from the database.
     */
    public Message() {
    }

    @Override
    @Exclude
    public String getFirebaseKey() {
        return firebaseKey;
    }

    @Override
    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    /**
     * Makes the given user the author and records that user's upvote, replacing any existing votes
     * map, as a topic does.
     */
    @Exclude
    public void setUser(FirebaseUser user, String handle) {
        // A throwaway Topic supplies the author and the vote logic; its other fields are dropped.
        Topic topic = new Topic();
        topic.setUser(user, handle);
        this.user = topic.user;
        this.votes = topic.votes;
    }

    /**
     * Until the server time has been read back, the local clock stands in for it.
     */
    @Exclude
    public long getCreatedAt() {
        return created_at instanceof Long ? (Long) created_at : System.currentTimeMillis();
    }

    /**
     * The votes are scored and looked up as a topic's are.
     */
    private Topic voted() {
        // Wraps this message's own map, not a copy, so the score follows later vote changes.
        Topic topic = new Topic();
        topic.votes = votes;
        return topic;
    }

    /**
     * Excluded so that the score is not written as a field.
     */
    @Exclude
    public int getScore() {
        return voted().getScore();
    }

    public Vote getVote(String userKey) {
        return voted().getVote(userKey);
    }

    public boolean hasVotedUp(String userKey) {
        return voted().hasVotedUp(userKey);
    }

    public boolean hasVotedDown(String userKey) {
        return voted().hasVotedDown(userKey);
    }
}
