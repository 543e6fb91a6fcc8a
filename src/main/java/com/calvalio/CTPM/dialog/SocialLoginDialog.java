/*
 * Sign-in dialog that logs a user into Firebase through Facebook, Google or Twitter. A click in
 * onLoginClick starts the chosen provider's flow. Results come back through the access-token
 * tracker (Facebook), the Twitter button callback, or onActivityResult with request code 1
 * (Google). Each handler queues a profile change from the provider's name and avatar, then signs
 * in with the provider's credential. Once Firebase has a current user, saveUserProfile applies the
 * change, writes the user's record under "users", and dismisses the dialog when that write
 * completes.
 */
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
import android.support.v4.view.ViewCompat;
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
import com.facebook.CallbackManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.LiveUser;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.StatsTracker;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Collections;

import org.json.JSONObject;

public class SocialLoginDialog extends BaseLayoutDialog implements GoogleApiClient.OnConnectionFailedListener, FirebaseAuth.AuthStateListener
{
    @BindView(R.id.title) TextView title;
    @BindView(R.id.plan_loading) ImageView loading;
    @BindView(R.id.social_content) View content;
    @BindView(R.id.close_button) ImageView closeButton;

    /**
     * Makes the sign-in prompt event tracked once per instance, although onStart runs every time
     * the dialog becomes visible.
     */
    private boolean statsSent;
    private GoogleApiClient googleClient;
    /**
     * Set only while a Twitter login is running, so that onActivityResult can forward results to
     * it. Each login click resets it to null.
     */
    private TwitterLoginButton twitterLoginButton;
    private DialogInterface.OnDismissListener dismissListener;
    private com.facebook.AccessTokenTracker accessTokenTracker;
    private ProgressDrawable loadingDrawable;
    /**
     * Profile change built from provider data, waiting for a signed-in Firebase user.
     * saveUserProfile applies it and then clears it, so it is applied once.
     */
    private UserProfileChangeRequest pendingProfileUpdate;

    public void setDismissListener(DialogInterface.OnDismissListener listener)
    {
        dismissListener = listener;
    }

    public SocialLoginDialog()
    {
        super(R.layout.social_signin);
        // Registered here and removed in onDestroy, so onAuthStateChanged can apply a pending
        // profile change whenever Firebase reports a sign-in.
        FirebaseAuth.getInstance().addAuthStateListener(this);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog result = super.onCreateDialog(savedInstanceState);
        // Taps outside no longer close the dialog. The back key still cancels it, through the base
        // builder's setCancelable(true).
        result.setCanceledOnTouchOutside(false);
        return result;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // An optional "title" argument replaces the heading text each time the dialog starts.
        Bundle args = getArguments();
        if (args != null && args.containsKey("title"))
        {
            title.setText(args.getString("title"));
        }

        // googleClient is built in onAttach, which runs before onStart. Connecting here pairs with
        // the disconnect in onStop.
        if (googleClient != null)
        {
            googleClient.connect();
        }

        if (!statsSent)
        {
            statsSent = true;
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, R.string.stats_live_prompt_for_signin);
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();

        if (googleClient != null && googleClient.isConnected())
        {
            googleClient.disconnect();
        }
        // accessTokenTracker is created in onAttach, so it is not null by the time onStop runs.
        accessTokenTracker.stopTracking();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Forwarded after the fragment's own handling, so the caller hears of every dismissal: the
        // close button, the back key, or a finished save.
        if (dismissListener != null)
        {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        FirebaseAuth.getInstance().removeAuthStateListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        float thickness = getResources().getDimension(R.dimen.progress_width);
        // ProgressDrawable is created only on API 14 and up. On older levels loadingDrawable stays
        // null, and setLoading only shows or hides the image view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            loadingDrawable = new ProgressDrawable(Color.GRAY, thickness);
            loading.setImageDrawable(loadingDrawable);
        }
        closeButton.setColorFilter(0xffaaaaaa);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        // A new tracker is made on each attach and stopped in onStop. It reacts to any change of
        // the current Facebook token, including a change to null.
        accessTokenTracker = new com.facebook.AccessTokenTracker()
        {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
            {
                handleFacebookToken(currentAccessToken);
            }
        };

        // The client is built once and kept across re-attaches. It asks for an ID token for the
        // web client ID, which handleGoogleAccount turns into a Firebase credential.
        if (googleClient == null)
        {
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build();
            googleClient = new GoogleApiClient.Builder(getActivity()).addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso).build();
        }

        StatsTracker.getInstance(context)
                    .trackEvent(R.string.stats_social, R.string.stats_service_sign_in, getString(R.string.stats_social));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the request code startGoogleSignIn uses, so only Google sign-in results are
        // parsed in this branch.
        if (requestCode == 1)
        {
            com.google.android.gms.auth.api.signin.GoogleSignInResult signInResult = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (signInResult != null)
            {
                if (signInResult.isSuccess())
                {
                    handleGoogleAccount(signInResult.getSignInAccount());
                }
                else
                {
                    // On failure the spinner is hidden first. A resolvable status then launches
                    // its resolution with code 9009, whose result re-enters this method and
                    // restarts sign-in.
                    setLoading(false);
                    if (signInResult.getStatus().hasResolution())
                    {
                        try
                        {
                            signInResult.getStatus().startResolutionForResult(getActivity(), 9009);
                        }
                        catch (IntentSender.SendIntentException e)
                        {
                            Toast.makeText(getContext(), signInResult.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(getContext(), signInResult.getStatus().getStatusMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else
            {
                setLoading(false);
                Toast.makeText(getContext(), R.string.watch_unknown_error, Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == 9000 || requestCode == 9009)
        {
            startGoogleSignIn();
        }
        else if (twitterLoginButton != null)
        {
            twitterLoginButton.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            CallbackManager.Factory.create().onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The permission counts as granted if any entry is granted. An empty grantResults array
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
        // Code 82 matches the GET_ACCOUNTS request made in onLoginClick. Any other outcome clears
        // the loading state that the Google click set.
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
        dismiss();
    }

    @OnClick({R.id.connect_facebook, R.id.connect_google, R.id.connect_twitter}) public void onLoginClick(View view)
    {
        SharedPreferences preferences = getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE);
        if (view.getId() == R.id.connect_facebook || view.getId() == R.id.connect_google || view.getId() == R.id.connect_twitter)
        {
            // Records in the "Transit" preferences that a social login was attempted, before the
            // chosen flow starts.
            preferences.edit().putBoolean("social_login_sent", true).apply();
        }
        // Cleared so that a Twitter button left from an earlier click no longer captures results
        // meant for Facebook or Google.
        twitterLoginButton = null;
        switch (view.getId())
        {
            case R.id.connect_facebook:
                // Facebook login with no read permissions. Its outcome arrives through
                // accessTokenTracker, not through a callback registered here.
                com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, Collections.emptyList());
                break;
            case R.id.connect_twitter:
                // The button is never added to a layout and is clicked in code to start the
                // Twitter flow. It must stay referenced so that onActivityResult can hand the
                // result back to it.
                twitterLoginButton = new TwitterLoginButton(getActivity());
                twitterLoginButton.setCallback(new com.twitter.sdk.android.core.Callback<TwitterSession>()
                {
                    @Override public void success(com.twitter.sdk.android.core.Result<TwitterSession> result)
                    {
                        handleTwitterSession(result.data);
                    }

                    @Override public void failure(TwitterException exception)
                    {
                        // Do nothing
                    }
                });
                twitterLoginButton.performClick();
                break;
            case R.id.connect_google:
                // Only the Google path shows the loading overlay. If GET_ACCOUNTS is missing it is
                // requested first, and the answer arrives in onRequestPermissionsResult.
                setLoading(true);
                if (TransitActivity.hasPermission(getContext(), Manifest.permission.GET_ACCOUNTS))
                {
                    startGoogleSignIn();
                }
                else
                {
                    android.support.v4.app.ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.GET_ACCOUNTS}, 82);
                }
                break;
        }
    }

    private void startGoogleSignIn()
    {
        // Request code 1 routes the result back to the first branch of onActivityResult.
        Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(googleClient);
        startActivityForResult(signInIntent, 1);
    }

    private void setLoading(boolean isLoading)
    {
        // Loading dims the content to half opacity and shows the spinner. The reverse restores
        // full opacity and removes the spinner from the layout.
        if (isLoading)
        {
            ViewCompat.setAlpha(content, 0.5f);
            loading.setVisibility(View.VISIBLE);
            if (loadingDrawable != null)
            {
                loadingDrawable.start();
            }
        }
        else
        {
            ViewCompat.setAlpha(content, 1);
            loading.setVisibility(View.GONE);
            if (loadingDrawable != null)
            {
                loadingDrawable.stop();
            }
        }
    }

    private void handleFacebookToken(AccessToken token)
    {
        // A null token only clears the loading state; no sign-in is attempted.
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
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Ignored when the fragment has no activity, because both the resolution and the error
        // dialog need one.
        if (getActivity() != null)
        {
            if (connectionResult.hasResolution())
            {
                try
                {
                    // A resolution's result returns with code 9009. If the intent cannot be sent,
                    // the client simply tries to connect again.
                    connectionResult.startResolutionForResult(getActivity(), 9009);
                }
                catch (IntentSender.SendIntentException e)
                {
                    if (googleClient != null)
                    {
                        googleClient.connect();
                    }
                }
            }
            else
            {
                // Errors with no resolution show the Play services error dialog, whose result code
                // 9000 retries sign-in. getErrorDialog can return null, in which case nothing is
                // shown.
                Dialog dialog = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                                 .getErrorDialog(getActivity(), connectionResult.getErrorCode(), 9000);
                if (dialog != null)
                {
                    dialog.show();
                }
            }
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth)
    {
        // Runs on every auth change, but acts only when a profile change is waiting and a user is
        // now signed in. This covers a sign-in that completes after updateProfile has run.
        com.google.firebase.auth.FirebaseUser user = firebaseAuth.getCurrentUser();
        if (pendingProfileUpdate != null && user != null)
        {
            saveUserProfile(user);
        }
    }


    private void handleGoogleAccount(GoogleSignInAccount acct)
    {
        // The photo URL is optional. Without one, avatar stays null and updateProfile leaves the
        // photo unset.
        String avatar = null;
        if (acct.getPhotoUrl() != null)
        {
            avatar = acct.getPhotoUrl().toString();
        }
        // The change is queued before signInWithCredential. Whichever happens first, the
        // current-user check in updateProfile or onAuthStateChanged after sign-in, applies it.
        updateProfile(acct.getDisplayName(), avatar);
        com.google.firebase.auth.AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        FirebaseAuth.getInstance().signInWithCredential(credential);

        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, R.string.stats_live_signin_Google);
    }

    private void signInWithFacebook(final AccessToken accessToken)
    {
        Bundle parameters = new Bundle();
        // Only id and first_name are requested. The id forms a large-picture URL on the Graph API
        // and is encoded so that it stays one path segment.
        parameters.putString("fields", "id,first_name");
        // The Graph request runs asynchronously while Firebase sign-in starts just below. The
        // profile change can therefore be queued before or after the user is signed in, and both
        // orders end in saveUserProfile.
        new GraphRequest(accessToken, "me", parameters, HttpMethod.GET, new GraphRequest.Callback()
        {
            @Override public void onCompleted(GraphResponse response)
            {
                JSONObject user = response.getJSONObject();
                if (user != null)
                {
                    String name = user.optString("first_name");
                    String userId = user.optString("id");
                    String avatar = null;
                    if (userId != null && !userId.isEmpty())
                    {
                        avatar = "https://graph.facebook.com/" + Uri.encode(userId) + "/picture?type=large";
                    }
                    updateProfile(name, avatar);
                }
            }
        }).executeAsync();


        com.google.firebase.auth.AuthCredential credential = com.google.firebase.auth.FacebookAuthProvider.getCredential(accessToken.getToken());
        FirebaseAuth.getInstance().signInWithCredential(credential);

        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, R.string.stats_live_signin_facebook);
    }

    private void handleTwitterSession(TwitterSession session)
    {
        // Twitter supplies only the handle, shown with a leading "@", and no avatar here.
        updateProfile("@" + session.getUserName(), null);
        TwitterAuthToken authToken = session.getAuthToken();
        // The Twitter credential needs both the token and its secret.
        com.google.firebase.auth.AuthCredential credential = TwitterAuthProvider.getCredential(authToken.token, authToken.secret);
        FirebaseAuth.getInstance().signInWithCredential(credential);

        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, R.string.stats_live_signin_twitter);
    }

    private void updateProfile(String username, String avatar)
    {
        // Each call replaces any earlier pending change, so the latest provider's name and avatar
        // win.
        UserProfileChangeRequest.Builder builder = new UserProfileChangeRequest.Builder();
        builder.setDisplayName(username);
        if (avatar != null)
        {
            builder.setPhotoUri(Uri.parse(avatar));
        }
        pendingProfileUpdate = builder.build();
        // If a user is already signed in, the change is saved now. Otherwise onAuthStateChanged
        // saves it once sign-in completes.
        if (FirebaseAuth.getInstance().getCurrentUser() != null)
        {
            saveUserProfile(FirebaseAuth.getInstance().getCurrentUser());
        }
    }

    private void saveUserProfile(final com.google.firebase.auth.FirebaseUser firebaseUser)
    {
        // The change goes to Firebase and the field is cleared at once, so a later auth-state
        // callback does not apply it a second time.
        firebaseUser.updateProfile(pendingProfileUpdate);
        pendingProfileUpdate = null;

        // Reads the record at users/<uid> once. A missing record yields null, and a fresh LiveUser
        // is written in its place.
        FirebaseDatabase.getInstance().getReference("users").child(firebaseUser.getUid()).addListenerForSingleValueEvent(new ValueEventListener()
        {
            @Override public void onDataChange(com.google.firebase.database.DataSnapshot snapshot)
            {
                LiveUser user = snapshot.getValue(LiveUser.class);
                if (user == null)
                {
                    user = new LiveUser();
                }

                // Without a photo URL on the Firebase user, the stored avatar_url keeps its
                // earlier value.
                if (firebaseUser.getPhotoUrl() != null)
                {
                    user.avatar_url = firebaseUser.getPhotoUrl().toString();
                    // For URLs on that image host, every "_normal" is removed; for example
                    // "…/abc_normal.jpg" becomes "…/abc.jpg".
                    if (user.avatar_url.contains("twimg.com"))
                    {
                        user.avatar_url = user.avatar_url.replace("_normal", "");
                    }
                }

                // The dialog is dismissed after the write completes, whether or not the write
                // succeeded.
                snapshot.getRef().setValue(user).addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>()
                {
                    @Override public void onComplete(com.google.android.gms.tasks.Task<Void> task)
                    {
                        dismiss();
                    }
                });
            }

            // A cancelled read writes nothing and leaves the dialog open.
            @Override public void onCancelled(com.google.firebase.database.DatabaseError error)
            {

            }
        });
    }
}
