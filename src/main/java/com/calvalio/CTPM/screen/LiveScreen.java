/*
 * Base for the live-report screens. It tracks the signed-in Firebase user, follows that user's
 * database record to keep a badge, and watches the database connection state to show offline or
 * error banners. EventBus handlers post topics and messages, toggle votes and resolve topics under
 * paths built from the current nearby service. Every write first checks for a user. When there is
 * none, a sign-in dialog opens and the handler runs again on dismiss only if sign-in succeeded.
 * Listeners added in onAttach and onAuthStateChanged are removed in onDetach.
 */
package com.calvalio.CTPM.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.dialog.SocialLoginDialog;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.LiveUser;
import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Resolve;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.Vote;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class LiveScreen extends BaseItinerariesScreen implements FirebaseAuth.AuthStateListener {
    /**
     * Null means signed out; isSignedIn(), getUserId() and every write path depend on it being
     * current.
     */
    private FirebaseUser firebaseUser;
    /**
     * Mirrors the badge field of users/<uid>, written only by userListener.
     */
    private String badge;
    /**
     * Both banners are built in onAttach and shown by hideBannerTask; offlineBanner has an empty
     * title and a literal colour.
     */
    private Banner offlineBanner;
    private Banner errorBanner;
    private DatabaseReference connectedRef;
    /**
     * Points at users/<uid> for the latest signed-in user; replaced on each sign-in.
     */
    private DatabaseReference userRef;

    public LiveScreen(int layoutId) {
        super(layoutId);
    }

    public FirebaseUser getFirebaseUser() {
        return firebaseUser;
    }

    public String getBadge() {
        return badge;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered here and removed in onDetach(), so the listener lives for the fragment's attachment.
        FirebaseAuth.getInstance().addAuthStateListener(this);

        offlineBanner = new Banner(0, "", getString(R.string.offline_mode_live), -942848, Banner.Type.GLOBAL_SERVICE_ALERT);
        int controlHighlight = ContextCompat.getColor(super.getContext(), R.color.error);
        errorBanner = new Banner(0, getString(R.string.server_error), getString(R.string.banner_location_unable_subtitle), controlHighlight, Banner.Type.GLOBAL_SERVICE_ALERT);

        // A Firebase client location whose boolean value reports whether this client is connected
        // to the database.
        connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(connectedListener);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        super.getTabStrip().setVisibility(View.GONE);
        super.getVehicleWarningView().setVisibility(View.GONE);

        if (super.getService() != null) {
            // The header is only set up when a service is present.
            super.setupHeader(false);
        }
        if (getBannerView() != null) {
            getBannerView().setShouldUpdate(false);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        FirebaseAuth.getInstance().removeAuthStateListener(this);
        if (connectedRef != null) {
            connectedRef.removeEventListener(connectedListener);
        }
        if (userRef != null) {
            userRef.removeEventListener(userListener);
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        // Firebase calls this once on registration and on every sign-in or sign-out;
        // showSignInDialogWithMessage also calls it directly so the state is fresh before
        // retrying.
        firebaseUser = firebaseAuth.getCurrentUser();
        if (firebaseUser != null) {
            // Each sign-in attaches userListener to a new reference; the previous one is
            // detached first.
            if (userRef != null) {
                userRef.removeEventListener(userListener);
            }
            userRef = FirebaseDatabase.getInstance().getReference().child("users").child(firebaseUser.getUid());
            userRef.addValueEventListener(userListener);
        } else if (userRef != null) {
            userRef.removeEventListener(userListener);
        }
    }

    protected boolean isSignedIn() {
        return firebaseUser != null;
    }

    /**
     * Builds topics/<id>/<subset> from the service type: a route with feed 12 and global route 345
     * gives topics/12/345, a sharing system 7 gives topics/sharing_7/global, and anything else,
     * including a null service, gives topics/uber/global.
     */
    protected DatabaseReference getTopicsRef() {
        NearbyService service = getService();
        String id;
        String subset;
        if (service instanceof NearbyRoute) {
            id = String.valueOf(((NearbyRoute) service).getFeedID());
            subset = String.valueOf(((NearbyRoute) service).getGlobalRouteID());
        } else if (service instanceof NearbySimpleItems) {
            id = "sharing_" + ((NearbySimpleItems) service).getSharingSystemId();
            subset = "global";
        } else {
            id = "uber";
            subset = "global";
        }

        return FirebaseDatabase.getInstance().getReference("topics").child(id).child(subset);
    }

    protected DatabaseReference getTopicRef(Topic topic) {
        return getTopicsRef().child(topic.getFirebaseKey());
    }

    /**
     * Topic items are keyed by the topic key alone, not by service.
     */
    protected DatabaseReference getItemsRef(Topic topic) {
        return FirebaseDatabase.getInstance().getReference("items").child(topic.getFirebaseKey());
    }

    protected void showSignInDialog(final DialogInterface.OnDismissListener listener, int title) {
        showSignInDialogWithMessage(listener, getString(title));
    }

    protected void showSignInDialogWithMessage(final DialogInterface.OnDismissListener listener, String title) {
        Bundle extras = new Bundle();
        extras.putString("title", title);
        SocialLoginDialog dialog = new SocialLoginDialog();
        dialog.setArguments(extras);

        // The wrapper refreshes auth state before the caller's listener runs, so the caller's
        // isSignedIn() check sees a user who just signed in.
        dialog.setDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onAuthStateChanged(FirebaseAuth.getInstance());
                if (listener != null) {
                    listener.onDismiss(dialog);
                }
            }
        });
        dialog.show(super.getFragmentManager(), "social_login");
    }

    public String getUserId() {
        return firebaseUser != null ? firebaseUser.getUid() : null;
    }

    /**
     * Hook called only when the badge value actually changes; empty here.
     */
    public void onBadgeChanged() {

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTopic(final TopicEvents.TopicSelected event) {
        if (!isSignedIn()) {
            showSignInDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isSignedIn()) {
                        onPostTopic(event);
                    }
                }
            }, R.string.transit_live_signin_description_create_report);
        } else {
            getTopicsRef().push().setValue(event.topic);
            getActivity().onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPostTopicItem(final TopicEvents.TopicMessage event) {
        if (!isSignedIn()) {
            showSignInDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isSignedIn()) {
                        onPostTopicItem(event);
                    }
                }
            }, R.string.transit_live_signin_description_update_report);
        } else {
            getItemsRef(event.topic).push().setValue(event.message);
            getActivity().onBackPressed();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVoteChange(final TopicEvents.TopicToggled event) {
        if (!isSignedIn()) {
            String message;
            if (event.subscribed) {
                message = getString(R.string.transit_live_signin_description_up_vote, getString(R.string.transit_live_report));
            } else {
                message = getString(R.string.transit_live_signin_description_down_vote, getString(R.string.transit_live_report));
            }

            showSignInDialogWithMessage(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isSignedIn()) {
                        onVoteChange(event);
                    }
                }
            }, message);
        } else {
            String userId = getUserId();

            if (event.subscribed) {
                if (event.topic.hasVotedUp(userId)) {
                    submitVote(event.topic, -1);
                } else {
                    submitVote(event.topic, Vote.VoteType.Upvote.ordinal());
                }
            } else {
                if (event.topic.hasVotedDown(userId)) {
                    submitVote(event.topic, -1);
                } else {
                    showDownVoteMenu(event.topic);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onResolveChange(final TopicEvents.TopicFollowed event) {
        if (!isSignedIn()) {
            showSignInDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isSignedIn()) {
                        onResolveChange(event);
                    }
                }
            }, R.string.transit_live_signin_description_generic);
        } else {
            // Reads resolves/<uid> once. If a resolve exists, its caption item and the resolve are
            // deleted, which reopens the topic. Otherwise a caption message is pushed and its key
            // is saved in item_id so that a later reopen deletes exactly that item.
            getTopicRef(event.topic).child("resolves").child(getUserId()).addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    Resolve resolve = dataSnapshot.getValue(Resolve.class);
                    int eventName;

                    if (resolve != null) {
                        getItemsRef(event.topic).child(resolve.item_id).removeValue();
                        dataSnapshot.getRef().removeValue();
                        eventName = R.string.stats_live_reopen_topic;
                    } else {
                        Message message = new Message();
                        message.type = Message.Type.Caption.ordinal();
                        message.setUser(getFirebaseUser(), getBadge());

                        DatabaseReference ref = getItemsRef(event.topic).push();
                        ref.setValue(message);

                        resolve = new Resolve();
                        resolve.item_id = ref.getKey();
                        dataSnapshot.getRef().setValue(resolve);
                        eventName = R.string.stats_live_close_topic;
                    }
                    StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, eventName, getService());
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            });

        }
    }

    /**
     * The menu and title switch to the own-topic variants when the signed-in user wrote the topic.
     */
    private void showDownVoteMenu(final Topic topic) {
        int downVoteMenu = R.menu.topic_down_vote;
        int title = R.string.downvoting_topic_title;

        if (getUserId() != null && getUserId().equals(topic.user.id)) {
            downVoteMenu = R.menu.topic_own_down_vote;
            title = R.string.downvoting_own_topic_title;
        }

        BottomSheet sheet = new BottomSheet.Builder(getContext(), R.style.BottomSheet_StyleDialog)
                .title(title)
                .sheet(downVoteMenu)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case R.id.down_vote_resolved:
                                // Choosing resolved reuses onResolveChange through the bus instead
                                // of writing here.
                                EventBus.getDefault().post(new TopicEvents.TopicFollowed(topic));
                                break;
                            case R.id.down_vote_inaccurate:
                                submitVote(topic, Vote.VoteType.Inaccurate.ordinal());
                                break;
                            case R.id.down_vote_offensive:
                                submitVote(topic, Vote.VoteType.Offensive.ordinal());
                                break;
                            case R.id.down_vote_irrelevant:
                                submitVote(topic, Vote.VoteType.Not_relevant.ordinal());
                                break;
                        }
                    }
                }).build();

        // The resolved option is removed when this user already resolved the topic or it is no
        // longer current; otherwise menu item 0 is tinted with the primary colour.
        if (topic.hasResolved(getUserId()) || !topic.isCurrent()) {
            sheet.getMenu().removeItem(R.id.down_vote_resolved);
        } else {
            int primary = ContextCompat.getColor(getContext(), R.color.primary);
            MenuItem item = sheet.getMenu().getItem(0);
            SpannableString titleColor = new SpannableString(item.getTitle());
            titleColor.setSpan(new ForegroundColorSpan(primary), 0, titleColor.length(), 0);
            item.setTitle(titleColor);
        }

        sheet.show();

        // Looked up after show() so the sheet's title view exists; this lets long titles wrap.
        TextView titleView = (TextView) sheet.findViewById(R.id.bottom_sheet_title);
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }

    /**
     * Writes votes/<uid> under the topic. A negative vote_type removes the vote. Types 1, 2 and 3
     * are tracked as down-votes with a reason, and any other non-negative type is tracked as an
     * up-vote.
     */
    private void submitVote(Topic topic, int vote_type) {
        int eventName = R.string.stats_live_downvote_topic;
        DatabaseReference ref = getTopicRef(topic).child("votes").child(getUserId());
        JSONObject properties = StatsTracker.getInstance(getContext()).buildServiceJson(getService());
        int property = 0;
        if (vote_type >= 0) {
            Vote vote = new Vote();
            vote.vote_type = vote_type;
            ref.setValue(vote);
            switch (vote_type) {
                case 1:
                    eventName = R.string.stats_live_downvote_topic;
                    property = R.string.stats_property_live_reason_inaccurate;
                    break;
                case 2:
                    eventName = R.string.stats_live_downvote_topic;
                    property = R.string.stats_property_live_reason_irrelevant;
                    break;
                case 3:
                    eventName = R.string.stats_live_downvote_topic;
                    property = R.string.stats_property_live_reason_offensive;
                    break;
                default:
                    eventName = R.string.stats_live_upvote_topic;
                    break;
            }
        } else {
            ref.removeValue();
            // The undo event is picked from the local topic, which still holds the vote being
            // removed.
            if (topic.hasVotedUp(getUserId())) {
                eventName = R.string.stats_live_undo_upvoting_topic;
            } else {
                eventName = R.string.stats_live_undo_downvoting_topic;
            }
        }

        // The source property depends on whether this is a ThreadScreen. A JSONException leaves
        // properties partly filled, and the event is still tracked.
        try {
            if (this instanceof ThreadScreen) {
                properties.put(getString(R.string.stats_property_source), getString(R.string.stats_property_live_source_topics));
            } else {
                properties.put(getString(R.string.stats_property_source), getString(R.string.stats_property_live_source_thread));
            }

            if (property != 0) {
                properties.put(getString(R.string.stats_property_live_reason), getString(property));
            }
        } catch (JSONException ex) {
        }
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, eventName, properties);
    }

    /**
     * Each change cancels any pending banner task. Connected hides global alerts. Disconnected
     * schedules hideBannerTask for 2000 ms later, so reconnecting within 2 seconds shows nothing.
     */
    private ValueEventListener connectedListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            boolean connected = dataSnapshot.getValue(Boolean.class);

            final View view = getView();
            if (view != null) {
                view.removeCallbacks(hideBannerTask);
            }

            if (getBannerView() != null) {
                if (connected) {
                    getBannerView().hideForType(Banner.Type.GLOBAL_SERVICE_ALERT);
                } else if (view != null) {
                    // The banner only appears if the connection stays down for a moment
                    view.postDelayed(hideBannerTask, 2000);
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    };

    /**
     * Picks the banner when it runs. If the activity reports no connection, offlineBanner is
     * shown; otherwise, including when there is no activity, errorBanner is shown.
     */
    private Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() {
            boolean hasConnection = true;
            if (getActivity() != null) {
                hasConnection = ((TransitActivity) getActivity()).isOnline();
            }

            if (getBannerView() != null) {
                if (!hasConnection && offlineBanner != null) {
                    getBannerView().showBanner(offlineBanner);
                } else if (errorBanner != null) {
                    getBannerView().showBanner(errorBanner);
                }
            }
        }
    };

    /**
     * A missing user record is ignored. onBadgeChanged fires only on a real change: null to "gold"
     * passes the null-mismatch test, "gold" to "silver" passes the equals test, and "gold" to
     * "gold" or null to null fires nothing.
     */
    private ValueEventListener userListener = new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            LiveUser user = dataSnapshot.getValue(LiveUser.class);
            if (user != null) {
                if ((badge == null) != (user.badge == null)) {
                    badge = user.badge;
                    onBadgeChanged();
                } else if (badge != null && !badge.equals(user.badge)) {
                    badge = user.badge;
                    onBadgeChanged();
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    };
}
