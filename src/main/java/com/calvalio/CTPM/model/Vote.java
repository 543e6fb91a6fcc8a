/*
 * Stores one user's vote on a topic, with vote and user types kept as enum ordinals and the
 * creation time filled in by the database server.
 */
package com.calvalio.CTPM.model;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;

public class Vote implements Serializable {

    private static final long serialVersionUID = 4421187931065909995L;

    public enum UserType {
        User,
        Agency
    }

    public enum VoteType {
        Upvote,
        Inaccurate,
        Not_relevant,
        Offensive,
    }

    public int vote_type;
    public int user_type = UserType.User.ordinal();
    public Object created_at = ServerValue.TIMESTAMP;

    /**
     * An upvote counts +1 and each other vote type counts -1.
     */
    @Exclude
    public int getValue() {
        return vote_type == VoteType.Upvote.ordinal() ? 1 : -1;
    }

}
