// Stand-in for Google Play services auth: com.google.android.gms.auth.api.signin.GoogleSignInApi (not served by any registry).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

/**
 * Google sign-in through an activity: getSignInIntent starts it; its result intent carries the
 * account under {@link #EXTRA_SIGN_IN_ACCOUNT} (a {@link GoogleSignInAccount}) and the status
 * code under {@link #EXTRA_STATUS_CODE}. A result without an account is a cancelled sign-in.
 */
public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** Stand-in: extra of the result intent holding the account. */
    public static final String EXTRA_SIGN_IN_ACCOUNT = "googleSignInAccount";
    /** Stand-in: extra of the result intent holding the status code. */
    public static final String EXTRA_STATUS_CODE = "googleSignInStatus";

    private static final int SIGN_IN_CANCELLED = 12501;

    public Intent getSignInIntent(GoogleApiClient client) {
        Intent intent = new Intent(ACTION_SIGN_IN);
        if (client != null && client.getContext() != null) {
            intent.setPackage(client.getContext().getPackageName());
        }
        return intent;
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GoogleSignInAccount account = (GoogleSignInAccount) data.getSerializableExtra(EXTRA_SIGN_IN_ACCOUNT);
        int code = data.getIntExtra(EXTRA_STATUS_CODE, account != null ? 0 : SIGN_IN_CANCELLED);
        Status status = new Status(code, code == 0 ? null : "Sign-in failed (" + code + ")");
        return new GoogleSignInResult(code == 0 ? account : null, status);
    }
}
