package com.calvalio.CTPM.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ae;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.d;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.c;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.i;
import com.google.firebase.auth.k;
import com.google.firebase.database.f;
import com.google.firebase.database.n;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.LiveUser;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.StatsTracker;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.identity.j;
import com.twitter.sdk.android.core.q;

import java.util.Collections;

import org.json.JSONObject;

/**
 * Dialog that signs the user in with Facebook, Google or Twitter, turns the provider credential
 * into a Firebase sign-in, and writes the profile to the "users" node before closing itself.
 */
public class SocialLoginDialog extends BaseLayoutDialog implements c.c, FirebaseAuth.a
{
    @BindView(R.id.title) TextView title;
    @BindView(R.id.plan_loading) ImageView loading;
    @BindView(R.id.social_content) View content;
    @BindView(R.id.close_button) ImageView closeButton;

    private boolean statsSent;
    private c googleClient;
    private j twitterLoginButton;
    private DialogInterface.OnDismissListener dismissListener;
    private com.facebook.c accessTokenTracker;
    private ProgressDrawable loadingDrawable;
    private UserProfileChangeRequest pendingProfileUpdate;

    public void setDismissListener(DialogInterface.OnDismissListener listener)
    {
        dismissListener = listener;
    }

    public SocialLoginDialog()
    {
        super(R.layout.social_signin);
        // Registered in the constructor so a profile queued before Firebase finishes signing in is
        // still saved when the auth state changes.
        FirebaseAuth.a().a(this);
    }

    @Override
    public Dialog c(Bundle savedInstanceState)
    {
        Dialog result = super.c(savedInstanceState);
        // Only the close button or a finished save dismisses the dialog; a stray touch outside
        // would abandon a sign-in in progress.
        result.setCanceledOnTouchOutside(false);
        return result;
    }

    @Override
    public void e()
    {
        super.e();

        Bundle args = i();
        if (args != null && args.containsKey("title"))
        {
            title.setText(args.getString("title"));
        }

        // The Google client is built in the attach step, so by now it exists; the null check
        // covers a start before attach.
        if (googleClient != null)
        {
            googleClient.e();
        }

        // The sign-in prompt is counted once per dialog instance, not on every restart.
        if (!statsSent)
        {
            statsSent = true;
            StatsTracker.getInstance(j()).trackEvent(R.string.stats_live, R.string.stats_live_prompt_for_signin);
        }
    }

    @Override
    public void f()
    {
        super.f();

        if (googleClient != null && googleClient.i())
        {
            googleClient.g();
        }
        // The token tracker is created in the attach step, so it is never null here.
        accessTokenTracker.b();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        if (dismissListener != null)
        {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void a(View view, Bundle savedInstanceState)
    {
        super.a(view, savedInstanceState);

        float thickness = l().getDimension(R.dimen.progress_width);
        // The progress drawable is only made on API 14 and up; below that it stays null and
        // setLoading skips it.
        if (Build.VERSION.SDK_INT >= 14)
        {
            loadingDrawable = new ProgressDrawable(Color.GRAY, thickness);
            loading.setImageDrawable(loadingDrawable);
        }
        closeButton.setColorFilter(0xffaaaaaa);
    }

    @Override
    public void a(Context context)
    {
        super.a(context);

        // Facebook login reports through token changes, so a new token starts the Firebase sign-in
        // and a cleared one ends the spinner.
        accessTokenTracker = new com.facebook.c()
        {
            @Override
            protected void a(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                handleFacebookToken(currentAccessToken);
            }
        };

        if (googleClient == null)
        {
            GoogleSignInOptions gso = new GoogleSignInOptions.a(GoogleSignInOptions.d).a(a(R.string.default_web_client_id))
                    .b()
                    .d();
            googleClient = new c.a(k()).a(com.google.android.gms.auth.api.a.f, gso).b();
        }

        StatsTracker.getInstance(context)
                    .trackEvent(R.string.stats_social, R.string.stats_service_sign_in, a(R.string.stats_social));
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data)
    {
        super.a(requestCode, resultCode, data);
        // Request code 1 is the Google sign-in intent started by startGoogleSignIn.
        if (requestCode == 1)
        {
            com.google.android.gms.auth.api.signin.b signInResult = com.google.android.gms.auth.api.a.k.a(data);
            if (signInResult != null)
            {
                if (signInResult.c())
                {
                    handleGoogleAccount(signInResult.a());
                }
                else
                {
                    setLoading(false);
                    // A resolvable failure launches its resolution with code 9009, whose result
                    // retries the sign-in below.
                    if (signInResult.b().d())
                    {
                        try
                        {
                            signInResult.b().a(k(), 9009);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            Toast.makeText(j(), signInResult.b().c(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(j(), signInResult.b().c(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                setLoading(false);
                Toast.makeText(j(), R.string.watch_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 9000 || requestCode == 9009)
        {
            startGoogleSignIn();
        }
        else if (twitterLoginButton != null)
        {
            twitterLoginButton.a(requestCode, resultCode, data);
        }
        else
        {
            d.a.a().a(requestCode, resultCode, data);
        }
    }

    @Override
    public void a(int requestCode, String[] permissions, int[] grantResults)
    {
        // Any single granted result counts; an empty result array, as on a cancelled request,
        // counts as denied.
        boolean granted = false;
        for (int result : grantResults)
        {
            if (result == PackageManager.PERMISSION_GRANTED)
            {
                granted = true;
                break;
            }
        }
        // 82 is the GET_ACCOUNTS request code used in onLoginClick; anything else just clears the
        // spinner.
        if (requestCode == 82 && granted)
        {
            startGoogleSignIn();
        }
        else
        {
            setLoading(false);
        }
    }

    @OnClick(R.id.close_button) public void onCloseClick()
    {
        a();
    }

    @OnClick({R.id.connect_facebook, R.id.connect_google, R.id.connect_twitter}) public void onLoginClick(View view)
    {
        SharedPreferences preferences = j().getSharedPreferences("Transit", Context.MODE_PRIVATE);
        if (view.getId() == R.id.connect_facebook || view.getId() == R.id.connect_google || view.getId() == R.id.connect_twitter)
        {
            preferences.edit().putBoolean("social_login_sent", true).apply();
        }
        // Cleared on every click so a later activity result is not routed to a stale Twitter
        // button.
        twitterLoginButton = null;
        switch (view.getId())
        {
            case R.id.connect_facebook:
                com.facebook.login.d.a().a(this, Collections.emptyList());
                break;
            case R.id.connect_twitter:
                // The Twitter button is never shown; it is created and clicked to start the
                // Twitter login flow.
                twitterLoginButton = new j(k());
                twitterLoginButton.setCallback(new com.twitter.sdk.android.core.e<q>()
                {
                    @Override public void a(com.twitter.sdk.android.core.j<q> result)
                    {
                        handleTwitterSession(result.a);
                    }

                    @Override public void a(TwitterException exception)
                    {
                        // Do nothing
                    }
                });
                twitterLoginButton.performClick();
                break;
            case R.id.connect_google:
                // The spinner is shown before the permission check; both the grant and the deny
                // paths clear or move past it.
                setLoading(true);
                if (TransitActivity.hasPermission(j(), Manifest.permission.GET_ACCOUNTS))
                {
                    startGoogleSignIn();
                }
                else
                {
                    android.support.v4.app.a.a(k(), new String[]{Manifest.permission.GET_ACCOUNTS}, 82);
                }
                break;
        }
    }

    private void startGoogleSignIn()
    {
        Intent signInIntent = com.google.android.gms.auth.api.a.k.a(googleClient);
        startActivityForResult(signInIntent, 1);
    }

    private void setLoading(boolean isLoading)
    {
        if (isLoading)
        {
            // Half alpha dims the buttons while the spinner shows over them.
            ae.c(content, 0.5f);
            loading.setVisibility(View.VISIBLE);
            if (loadingDrawable != null)
            {
                loadingDrawable.start();
            }
        }
        else
        {
            ae.c(content, 1);
            loading.setVisibility(View.GONE);
            if (loadingDrawable != null)
            {
                loadingDrawable.stop();
            }
        }
    }

    private void handleFacebookToken(AccessToken token)
    {
        if (token != null)
        {
            signInWithFacebook(token);
        }
        else
        {
            setLoading(false);
        }
    }

    @Override
    public void a(ConnectionResult connectionResult)
    {
        // Without an activity there is nothing to show a resolution or error dialog in.
        if (k() != null)
        {
            if (connectionResult.a())
            {
                try
                {
                    connectionResult.a(k(), 9009);
                }
                catch (IntentSender.SendIntentException e)
                {
                    // If the resolution cannot start, the client is reconnected instead.
                    if (googleClient != null)
                    {
                        googleClient.e();
                    }
                }
            }
            else
            {
                Dialog dialog = com.google.android.gms.common.b.a()
                                 .a(k(), connectionResult.c(), 9000);
                if (dialog != null)
                {
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void a(FirebaseAuth firebaseAuth)
    {
        com.google.firebase.auth.e user = firebaseAuth.b();
        // Runs on every auth change; the profile is saved only when one is queued and a user is
        // now signed in.
        if (pendingProfileUpdate != null && user != null)
        {
            saveUserProfile(user);
        }
    }


    private void handleGoogleAccount(GoogleSignInAccount acct)
    {
        String avatar = null;
        if (acct.g() != null)
        {
            avatar = acct.g().toString();
        }
        updateProfile(acct.d(), avatar);
        // The Google ID token is the credential; no access token is passed.
        com.google.firebase.auth.a credential = i.a(acct.b(), null);
        FirebaseAuth.a().a(credential);

        StatsTracker.getInstance(j()).trackEvent(R.string.stats_live, R.string.stats_live_signin_Google);
    }

    private void signInWithFacebook(final AccessToken accessToken)
    {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,first_name");
        // The name and avatar lookup runs at the same time as the Firebase sign-in below;
        // whichever finishes last triggers the save through updateProfile or the auth listener.
        new GraphRequest(accessToken, "me", parameters, HttpMethod.GET, new GraphRequest.b()
        {
            @Override public void a(GraphResponse response)
            {
                JSONObject user = response.b();
                if (user != null)
                {
                    String name = user.optString("first_name");
                    String userId = user.optString("id");
                    String avatar = null;
                    if (userId != null && !userId.isEmpty())
                    {
                        // The user ID is URI-encoded so it forms a single path segment of the
                        // picture URL.
                        avatar = "https://graph.facebook.com/" + Uri.encode(userId) + "/picture?type=large";
                    }
                    updateProfile(name, avatar);
                }
            }
        }).j();


        com.google.firebase.auth.a credential = com.google.firebase.auth.d.a(accessToken.b());
        FirebaseAuth.a().a(credential);

        StatsTracker.getInstance(j()).trackEvent(R.string.stats_live, R.string.stats_live_signin_facebook);
    }

    private void handleTwitterSession(q session)
    {
        // Twitter gives only a screen name, so it is saved with a leading "@" and no avatar.
        updateProfile("@" + session.c(), null);
        TwitterAuthToken authToken = session.a();
        com.google.firebase.auth.a credential = k.a(authToken.b, authToken.c);
        FirebaseAuth.a().a(credential);

        StatsTracker.getInstance(j()).trackEvent(R.string.stats_live, R.string.stats_live_signin_twitter);
    }

    /**
     * Queues the profile change; it is applied right away if a Firebase user exists, or else later
     * by the auth listener.
     */
    private void updateProfile(String username, String avatar)
    {
        UserProfileChangeRequest.a builder = new UserProfileChangeRequest.a();
        builder.a(username);
        if (avatar != null)
        {
            builder.a(Uri.parse(avatar));
        }
        pendingProfileUpdate = builder.a();
        if (FirebaseAuth.a().b() != null)
        {
            saveUserProfile(FirebaseAuth.a().b());
        }
    }

    private void saveUserProfile(final com.google.firebase.auth.e firebaseUser)
    {
        firebaseUser.a(pendingProfileUpdate);
        // Cleared straight away so a later auth state change does not apply the same update twice.
        pendingProfileUpdate = null;

        // Reads the stored record once so fields not set here are kept when it is written back.
        f.a().a("users").a(firebaseUser.f()).b(new n()
        {
            @Override public void a(com.google.firebase.database.b snapshot)
            {
                LiveUser user = snapshot.a(LiveUser.class);
                if (user == null)
                {
                    user = new LiveUser();
                }

                if (firebaseUser.c() != null)
                {
                    user.avatar_url = firebaseUser.c().toString();
                    // Twitter avatar URLs carry a "_normal" size suffix; removing it points at the
                    // full-size image.
                    if (user.avatar_url.contains("twimg.com"))
                    {
                        user.avatar_url = user.avatar_url.replace("_normal", "");
                    }
                }

                snapshot.b().a(user).a(new com.google.android.gms.tasks.a<Void>()
                {
                    @Override public void a(com.google.android.gms.tasks.d<Void> task)
                    {
                        // The dialog closes once the write completes, whether it succeeded or
                        // failed.
                        SocialLoginDialog.this.a();
                    }
                });
            }

            @Override public void a(com.google.firebase.database.c error)
            {

            }
        });
    }
}
