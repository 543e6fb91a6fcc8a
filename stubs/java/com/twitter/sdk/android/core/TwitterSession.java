// Stand-in for Twitter Kit: com.twitter.sdk.android.core.TwitterSession (not served by any registry).
package com.twitter.sdk.android.core;

/**
 * A signed-in Twitter user: token and screen name.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final String userName;

    public TwitterSession(TwitterAuthToken authToken, String userName) {
        this.authToken = authToken;
        this.userName = userName;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getUserName() {
        return userName;
    }
}
