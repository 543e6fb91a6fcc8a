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
    public int type = Type.Comment.ordinal();
    public HashMap<String, Vote> votes;
    /**
     * Replaced by the server with the write time.
     */
    public Object created_at = ServerValue.TIMESTAMP;
    // ---- End of basic fields

    private String firebaseKey;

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
     * map.
     */
    @Exclude
    public void setUser(FirebaseUser user, String handle) {
        this.user = new LiveUser(user);
        this.user.badge = handle;
        final Vote vote = new Vote();
        vote.vote_type = Vote.VoteType.Upvote.ordinal();
        votes = new HashMap<>();

        votes.put(user.getUid(), vote);
    }

    /**
     * Until the server time has been read back, the local clock stands in for it.
     */
    @Exclude
    public long getCreatedAt() {
        return created_at instanceof Long ? (Long) created_at : System.currentTimeMillis();
    }

    /**
     * Each upvote adds 1 and every other vote type subtracts 1.
     */
    @Exclude
    public int getScore() {
        int score = 0;
        if (votes != null) {
            for (Vote v : votes.values()) {
                score += v.getValue();
            }
        }
        return score;
    }

    public Vote getVote(String userKey) {
        return (userKey != null && (votes != null)
                && votes.containsKey(userKey)) ? votes.get(userKey) : null;
    }

    public boolean hasVotedUp(String userKey) {
        Vote vote = getVote(userKey);
        return (vote != null && vote.vote_type == Vote.VoteType.Upvote.ordinal());
    }

    /**
     * Any vote that is not an upvote counts as down.
     */
    public boolean hasVotedDown(String userKey) {
        Vote vote = getVote(userKey);
        return (vote != null && vote.vote_type != Vote.VoteType.Upvote.ordinal());
    }
}
