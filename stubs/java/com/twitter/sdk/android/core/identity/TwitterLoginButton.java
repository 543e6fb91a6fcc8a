// Stand-in for Twitter Kit: com.twitter.sdk.android.core.identity.TwitterLoginButton (not served by any registry).
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * A button that starts a Twitter login. A click starts the authorize activity
 * ({@link #ACTION_AUTHORIZE}) for result with {@link #REQUEST_CODE}; the host hands the result to
 * onActivityResult, whose extras "tk", "ts" and "screen_name" make the session given to
 * the callback. A result without a token is a failure.
 */
public class TwitterLoginButton extends Button {
    public static final int REQUEST_CODE = 140;
    /** Stand-in: the action of the authorize activity. */
    public static final String ACTION_AUTHORIZE = "com.twitter.sdk.android.core.identity.AUTHORIZE";
    public static final String EXTRA_TOKEN = "tk";
    public static final String EXTRA_TOKEN_SECRET = "ts";
    public static final String EXTRA_SCREEN_NAME = "screen_name";

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        this(context, null);
    }

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(v -> authorize());
    }

    public void setCallback(Callback<TwitterSession> callback) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback cannot be null");
        }
        this.callback = callback;
    }

    private void authorize() {
        if (callback == null) {
            throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        }
        if (!(getContext() instanceof Activity) || ((Activity) getContext()).isFinishing()) {
            return;
        }
        Activity activity = (Activity) getContext();
        // Starts an activity in this app's own package for that action; the SDK's auth client
        // opens the Twitter app or a web login instead.
        Intent intent = new Intent(ACTION_AUTHORIZE).setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        String token = data != null ? data.getStringExtra(EXTRA_TOKEN) : null;
        String secret = data != null ? data.getStringExtra(EXTRA_TOKEN_SECRET) : null;
        if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret),
                    data.getStringExtra(EXTRA_SCREEN_NAME));
            callback.success(new Result<>(session));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }
}
