/*
 * Shows a topic's messages in a reversed list backed by a TopicCommentAdapter over the topic's
 * items reference, and handles vote and message events. onStart builds a fresh adapter and
 * attaches it only after a one-time read of that reference finishes, showing the loading image
 * until then. onStop detaches the adapter, cleans it up and drops it. Auth, badge and topic
 * changes reach the adapter only while it exists. Vote events either ask the user to sign in,
 * retrying after the dialog if sign-in worked, or write or remove the user's vote through vote().
 * TopicRemoved events open the message-create screen.
 */
package com.calvalio.CTPM.screen;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.ValueEventListener;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.TopicCommentAdapter;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.Vote;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class ThreadScreen extends TopicDetailScreen {
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.loading_image)
    ImageView loadingImage;

    /**
     * Non-null only between onStart and onStop, so every caller checks for null.
     */
    private TopicCommentAdapter adapter;

    public ThreadScreen() {
        super(R.layout.screen_thread);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(super.getContext());
        // A reversed vertical layout puts item 0 at the bottom, and stacking from the end fills
        // the list from the bottom.
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any earlier adapter is detached and cleaned up before a new one replaces it.
        if (adapter != null) {
            recyclerView.setAdapter(null);
            adapter.cleanup();
        }
        Topic topic = getTopic();
        onTopicChanged(topic);

        adapter = new TopicCommentAdapter(getItemsRef(topic), getUserId(), getBadge(), getService(), topic);

        setProgressVisible(loadingImage, true);
        // Fires once, after the items are first read, so the adapter is attached with its data
        // ready. If the read is cancelled, nothing happens: the loading image stays and no adapter
        // is set.
        getItemsRef(topic).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                setProgressVisible(loadingImage, false);
                recyclerView.setAdapter(adapter);
            }

            @Override public void onCancelled(com.google.firebase.database.DatabaseError databaseError) {}
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            recyclerView.setAdapter(null);
            adapter.cleanup();
            adapter = null;
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        super.onAuthStateChanged(firebaseAuth);
        if (adapter != null) {
            // Passes the current user id, which may have changed with the auth state.
            adapter.setTopicKey(getUserId());
        }
    }

    @Override
    public void onBadgeChanged() {
        super.onBadgeChanged();
        if (adapter != null) {
            adapter.setThreadTitle(getBadge());
        }
    }

    @Override
    public void onTopicChanged(Topic topic) {
        // Before the adapter exists the topic is ignored. onStart() creates the adapter with the
        // topic right after calling this.
        if (adapter != null) {
            adapter.setTopic(topic);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemVoteChange(final TopicEvents.MessageRead event) {
        // When not signed in, event.read picks the dialog text. On dismissal the same event is
        // handled again, but only if the user is signed in by then.
        if (!isSignedIn()) {
            String message;
            if (event.read) {
                message = getString(R.string.transit_live_signin_description_up_vote,
                        getString(R.string.transit_live_update));
            } else {
                message = getString(R.string.transit_live_signin_description_flag,
                        getString(R.string.transit_live_update));
            }
            showSignInDialogWithMessage(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isSignedIn()) {
                        onItemVoteChange(event);
                    }
                }
            }, message);
        } else {
            String userId = getUserId();
            if (event.read) {
                // An existing downvote is removed first (-1) whatever was tapped, and a tap on
                // "read" removes an existing upvote. Otherwise a tap on "read" upvotes and the
                // other option opens the downvote reasons.
                if (event.message.hasVotedDown(userId) || event.message.hasVotedUp(userId)) {
                    // -1 tells vote() to remove this user's vote.
                    vote(event.message, -1);
                } else {
                    vote(event.message, Vote.VoteType.Upvote.ordinal());
                }
            } else {
                if (event.message.hasVotedDown(userId)) {
                    vote(event.message, -1);
                } else {
                    // Not yet downvoted, so the user first picks a reason, or delete for their own
                    // message.
                    showVoteMenu(event.message);
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateMessage(final TopicEvents.TopicRemoved event) {
        // Same sign-in-then-retry pattern as onItemVoteChange.
        if (!isSignedIn()) {
            super.showSignInDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (isSignedIn()) {
                        onCreateMessage(event);
                    }
                }
            }, R.string.transit_live_signin_description_update_report);
        } else {
            Bundle args = new Bundle();
            args.putSerializable("topic", getTopic());
            args.putSerializable("service", getService());
            args.putBoolean("allRoute", true);
            org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_message_create, args));
        }
    }

    private void showVoteMenu(final Message message) {
        int menu;
        // The user's own messages get the menu with the delete item. Anyone else's message, or a
        // null user id, gets the plain downvote menu.
        if (getUserId() != null && getUserId().equals(message.user.id)) {
            menu = R.menu.item_own_down_vote;
        } else {
            menu = R.menu.item_down_vote;
        }
        final com.cocosw.bottomsheet.BottomSheet sheet = new com.cocosw.bottomsheet.BottomSheet.Builder(getContext(), R.style.BottomSheet_StyleDialog)
                .sheet(menu)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the id of the chosen menu item. Each reason maps to its
                        // VoteType ordinal.
                        switch (which) {
                            case R.id.message_delete:
                                deleteMessage(message);
                                break;
                            case R.id.down_vote_inaccurate:
                                vote(message, Vote.VoteType.Inaccurate.ordinal());
                                break;
                            case R.id.down_vote_offensive:
                                vote(message, Vote.VoteType.Offensive.ordinal());
                                break;
                            case R.id.down_vote_irrelevant:
                                vote(message, Vote.VoteType.Not_relevant.ordinal());
                                break;
                        }
                    }
                }).build();
        if (menu == R.menu.item_down_vote) {
            sheet.setTitle(R.string.downvoting_comment_title);
        } else {
            // The span covers the whole title, so the delete item is drawn entirely in dark red.
            MenuItem deleteItem = sheet.getMenu().findItem(R.id.message_delete);
            if (deleteItem != null) {
                int deleteColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.topic_dark_red);
                SpannableString spanString = new SpannableString(deleteItem.getTitle());
                spanString.setSpan(new ForegroundColorSpan(deleteColor), 0, spanString.length(), 0);
                deleteItem.setTitle(spanString);
            }
        }
        sheet.show();

        // The title is looked up after show(). If it is found, it may wrap over several lines.
        TextView titleTextView = (TextView) sheet.findViewById(R.id.bottom_sheet_title);
        if (titleTextView != null) {
            titleTextView.setSingleLine(false);
        }
    }

    private void deleteMessage(final Message message) {
        // Removes the whole message node under the topic's items, keyed by its Firebase key.
        getItemsRef(getTopic()).child(message.getFirebaseKey()).removeValue();
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live,
                R.string.stats_property_live_delete_comment,
                getService());
    }

    /**
     * A negative vote_type removes this user's vote, and any other value is stored as the Vote's
     * type. Only signed-in paths reach here, since getUserId() names the vote's child key.
     */
    private void vote(final Message message, int vote_type) {
        int eventType = R.string.stats_live_downvote_comment;
        com.google.firebase.database.DatabaseReference messageVoteRef = getItemsRef(getTopic())
                .child(message.getFirebaseKey())
                .child("votes")
                .child(getUserId());
        JSONObject properties = StatsTracker.getInstance(getContext()).buildServiceJson(getService());
        if (vote_type >= 0) {
            Vote vote = new Vote();
            vote.vote_type = vote_type;
            messageVoteRef.setValue(vote);
            int reasonType = 0;
            // Literal types 1, 2 and 3 are tracked as the reasons inaccurate, irrelevant and
            // offensive. Any other non-negative type, 0 included, is tracked as an upvote.
            switch (vote_type) {
                case 1:
                    reasonType = R.string.stats_property_live_reason_inaccurate;
                    break;
                case 2:
                    reasonType = R.string.stats_property_live_reason_irrelevant;
                    break;
                case 3:
                    reasonType = R.string.stats_property_live_reason_offensive;
                    break;
                default:
                    eventType = R.string.stats_live_upvote_comment;
                    break;
            }
            if (reasonType != 0) {
                try {
                    // For a reason, the service properties built above are replaced by an object
                    // that holds only the reason. For example, type 2 gives the irrelevant reason.
                    properties = new JSONObject();
                    properties.put(getString(R.string.stats_property_live_reason), getString(reasonType));
                } catch (JSONException ignored) {}
            }
        } else {
            messageVoteRef.removeValue();
            // The undo event follows whether the message records an upvote by this user.
            eventType = message.hasVotedUp(getUserId()) ?
                    R.string.stats_live_undo_upvoting_comment :
                    R.string.stats_live_undo_downvoting_comment;
        }
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live, eventType, properties);
    }
}
