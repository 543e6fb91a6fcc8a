/*
 * A serializable Firebase model of a service alert holding severity, content, timing, author
 * details and user votes. The long constructor turns a severity index and second-based timestamps
 * into an enum value and Dates. Votes are kept in two maps keyed by user id; setVote moves a user
 * between them, and getVoteCount subtracts their sizes. Lombok's @Data generates the remaining
 * accessors, except getters suppressed with AccessLevel.NONE.
 */
package com.calvalio.CTPM.model.cpp;

import com.firebase.ui.FirebaseModel;
import com.google.firebase.database.Exclude;
import com.calvalio.CTPM.loader.ServiceAlertLoader;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;

@Data
public class ServiceAlert implements FirebaseModel, Serializable {

    private static final long serialVersionUID = 321654530109140939L;
    /**
     * Starts at -1 when the no-argument constructor is used.
     */
    private int id = -1;
    @Exclude
    private String firebaseKey;
    private Severity severity;
    private String type;
    private String content = "";
    private boolean contentHTML;
    private String source;
    private Date createdAt = new Date();
    private Date startAt;
    private Date plannedEndAt;
    private Date syncedAt;
    private Date lastActivity;
    private boolean futureAlert;
    /**
     * Maps a user id to true; setVote keeps each user it is given in at most one of the two maps.
     */
    private Map<String, Boolean> voteUp = new HashMap<>();
    private Map<String, Boolean> voteDown = new HashMap<>();
    @Getter(AccessLevel.NONE)
    private int connectedCount;
    private String displayName;
    private String locationName;
    private String uuid;
    private String socialId;
    private String avatarUrl;
    private String language;
    @Getter(AccessLevel.NONE)
    public int listType;

    public ServiceAlert() {}

    public ServiceAlert(int id, int severityInt, String type, String content, boolean contentHTML,
                        String source, long createdAt, long startAt, long plannedEndAt, long syncedAt,
                        int severityColor, boolean futureAlert) {
        this.id = id;

        // An out-of-range index, such as 3 with three constants or any negative value, leaves
        // severity null, and severityColor is then ignored.
        if (severityInt >= 0 && severityInt < Severity.values().length) {
            this.severity = Severity.values()[severityInt];
            // Enum constants are shared, so this color applies to every alert with the same
            // severity, not just this one.
            this.severity.setColor(severityColor);
        }

        this.type = type;
        this.content = content;
        this.contentHTML = contentHTML;
        this.source = source;
        // Timestamps are given in seconds; zero or less means unset
        this.createdAt = createdAt > 0 ? new Date(createdAt * 1000) : null;
        this.startAt = startAt > 0 ? new Date(startAt * 1000) : null;
        this.plannedEndAt = plannedEndAt > 0 ? new Date(plannedEndAt * 1000) : null;
        this.syncedAt = syncedAt > 0 ? new Date(syncedAt * 1000) : null;
        this.futureAlert = futureAlert;
    }

    @Override
    public String getFirebaseKey() {
        return firebaseKey;
    }

    @Override
    public void setFirebaseKey(String firebaseKey) {
        this.firebaseKey = firebaseKey;
    }

    /**
     * avatarUrl keeps its previous value when getPhotoUrl() returns null.
     */
    public void setUser(com.google.firebase.auth.FirebaseUser user) {
        this.socialId = user.getUid();
        this.displayName = user.getDisplayName();
        if (user.getPhotoUrl() != null) {
            this.avatarUrl = user.getPhotoUrl().toString();
        }
    }

    @Exclude
    public int getVoteCount() {
        // A net score that may be negative; for example, 3 up and 1 down gives 2.
        return voteUp.size()-voteDown.size();
    }

    public boolean hasVotedUp(String userId) {
        return userId != null && voteUp.containsKey(userId);
    }

    public boolean hasVotedDown(String userId) {
        return userId != null && voteDown.containsKey(userId);
    }

    /**
     * Putting the same vote again changes nothing, because put overwrites and remove on an absent
     * key is a no-op.
     */
    public void setVote(String userId, boolean up) {
        if (up) {
            voteUp.put(userId, true);
            voteDown.remove(userId);
        } else {
            voteUp.remove(userId);
            voteDown.put(userId, true);
        }
    }

    public enum Severity {
        DOWNTIME, WARNING, INFO;
        private int color;

        public int getColor() {
            // A color of 0 counts as unset, so the loader is asked by ordinal and the result is
            // cached; calling setColor(0) forces the lookup again.
            if (color == 0) {
                color = ServiceAlertLoader.getColorForSeverity(ordinal());
            }
            return color;
        }

        public void setColor(int color) {
            this.color = color;
        }
    }
}
