// Stand-in for Twitter Kit: com.twitter.sdk.android.core.Callback (not served by any registry).
package com.twitter.sdk.android.core;

/**
 * Told whether a call succeeded.
 */
public abstract class Callback<T> {
    public abstract void success(Result<T> result);

    public abstract void failure(TwitterException exception);
}
