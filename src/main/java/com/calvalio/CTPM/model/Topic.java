/*
 * Models a community-reported topic stored in a Firebase Realtime Database. Public fields are the
 * stored properties, while the @Exclude members are derived helpers left out of serialization.
 * Votes and resolves are maps keyed by user id, so each user holds at most one of each, and the
 * score, vote checks and resolve checks all read these maps. Title and content map a language code
 * to text and are read for the device locale, with a "default" fallback. Topics sort newest first
 * by sort_order, and identity comes only from the key passed to setFirebaseKey.
 */
package com.calvalio.CTPM.model;

import com.firebase.ui.FirebaseModel;
import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class Topic implements FirebaseModel, Serializable, Comparable<Topic> {

    private static final long serialVersionUID = -4742001093737859124L;

    public enum DisplayType {
        Default,
        Inaccurate,
        Not_relevant,
        Offensive,
        Resolved
    }

    public enum Severity {
        Downtime,
        Warning,
        Info;
    }

    // ---- Basic fields
    public LiveUser user;
    /**
     * Enum values are stored as ordinals, so reordering or inserting DisplayType or Severity
     * constants changes the meaning of records already saved.
     */
    public Integer display_type = DisplayType.Default.ordinal();
    public Integer severity = Severity.Info.ordinal();
    /**
     * Taken from the device clock when the object is built, unlike sort_order, which the server
     * fills in.
     */
    public Long device_timestamp = System.currentTimeMillis();
    public HashMap<String, Vote> votes;
    public HashMap<String, Resolve> resolves;
    public Long started_at;
    public Long ended_at;
    public Long resolved_at;
    public HashMap<String, String> content;
    public HashMap<String, String> title;
    /**
     * Starts as the ServerValue.TIMESTAMP placeholder, which the database replaces with the
     * server's write time in milliseconds; getSortOrder handles the case where the field is not
     * yet a Long.
     */
    public Object sort_order = ServerValue.TIMESTAMP;
    public int item_count;
    // ---- End of basic fields

    private String firebaseKey;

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
     * Sets the author, with the handle as its badge, and replaces any existing votes with a single
     * upvote from that author, so the topic starts with a score of 1.
     */
    @Exclude
    public void setUser(com.google.firebase.auth.FirebaseUser user, String handle) {
        this.user = new LiveUser(user);
        this.user.badge = handle;
        final Vote vote = new Vote();
        vote.vote_type = Vote.VoteType.Upvote.ordinal();
        votes = new HashMap<>();

        votes.put(user.getUid(), vote);
    }

    /**
     * Adds +1 for each upvote and -1 for each other vote; with no votes map the score is 0.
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

    /**
     * Returns null for a null key, a missing map, or a user with no resolve entry.
     */
    public Resolve getResolved(String userKey) {
        return (userKey != null && (resolves != null)
                && resolves.containsKey(userKey)) ? resolves.get(userKey) : null;
    }

    public boolean hasResolved(String userKey) {
        return  (userKey != null && (resolves != null)
                && resolves.containsKey(userKey));
    }

    public Vote getVote(String userKey) {
        return (userKey != null && (votes != null)
                && votes.containsKey(userKey)) ? votes.get(userKey) : null;
    }

    public boolean hasVoted(String userKey) {
        return getVote(userKey) != null;
    }

    public boolean hasVotedUp(String userKey) {
        Vote vote = getVote(userKey);
        return (vote != null && vote.vote_type == Vote.VoteType.Upvote.ordinal());
    }

    /**
     * Every type other than Upvote, such as Inaccurate or Offensive, counts as a down vote.
     */
    public boolean hasVotedDown(String userKey) {
        Vote vote = getVote(userKey);
        return (vote != null && vote.vote_type != Vote.VoteType.Upvote.ordinal());
    }

    /**
     * True when there is no start time or the start lies in the past; ended_at is not considered.
     */
    @Exclude
    public boolean isCurrent() {
        long now = System.currentTimeMillis();
        return (started_at == null
                || started_at < now);
    }

    @Exclude
    public String getTitle() {
        // Uses the first two letters of the locale's language, e.g. "fr", and falls back to the
        // "default" entry, which may itself be absent and give null.
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        return title == null ? "" : (title.containsKey(language) ? title.get(language) :
                title.get("default"));
    }

    @Exclude
    public String getContent() {
        String language = Locale.getDefault().getLanguage().substring(0, 2);
        return content == null ? "" : (content.containsKey(language) ? content.get(language) :
                content.get("default"));
    }

    /**
     * Writes only the "default" entry, so any localized entry already present still wins in
     * getContent for its language.
     */
    @Exclude
    public void setContent(String text) {
        if (content == null) {
            content = new HashMap<>();
        }
        content.put("default", text);
    }

    @Exclude
    public long getSortOrder() {
        // The current time is written back into the field, so later calls, including those from
        // compareTo, keep seeing the same value.
        if (!(sort_order instanceof Long)) {
            sort_order = System.currentTimeMillis();
        }

        return (Long) sort_order;
    }

    /**
     * Orders newest first: with sort orders 100 for this and 200 for the other, 200 - 100 > 0
     * returns 1, so the other topic comes first. Ties fall through to the later start time, then
     * the later end time, then title and content in reverse string order.
     */
    @Override
    public int compareTo(Topic topic) {

        if (getSortOrder() != topic.getSortOrder()) {
            return (topic.getSortOrder() - getSortOrder() > 0) ? 1 : -1;

        } else if (started_at != null && topic.started_at != null
                && !started_at.equals(topic.started_at)) {
            return (topic.started_at - started_at > 0) ? 1 : -1;

        } else if (ended_at != null && topic.ended_at != null
                && !ended_at.equals(topic.ended_at)) {
            return topic.ended_at - ended_at > 0 ? 1 : -1;

        } else if (!getTitle().equals(topic.getTitle())) {
            return topic.getTitle().compareTo(getTitle());

        } else {
            return topic.getContent().compareTo(getContent());
        }
    }

    /**
     * equals and hashCode both need firebaseKey to be set; two topics with equal keys are equal
     * whatever their other fields hold.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Topic topic = (Topic) o;

        return firebaseKey.equals(topic.firebaseKey);
    }

    @Override
    public int hashCode() {
        return firebaseKey.hashCode();
    }
}
