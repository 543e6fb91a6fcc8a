// Stand-in for Twitter Kit: com.twitter.sdk.android.core.TwitterException (not served by any registry).
package com.twitter.sdk.android.core;

/**
 * A failed Twitter request or login.
 */
public class TwitterException extends RuntimeException {
    public TwitterException(String detailMessage) {
        super(detailMessage);
    }
}
