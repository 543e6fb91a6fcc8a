// Stand-in for Twitter Kit: com.twitter.sdk.android.core.Result (not served by any registry).
package com.twitter.sdk.android.core;

/**
 * What a successful call gave.
 */
public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
