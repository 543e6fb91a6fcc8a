/*
 * Shows the discussion topics for the screen's service in a list fed by a TopicListAdapter on a
 * Firebase topics reference. Each onStart builds a new adapter and cleans up any old one. It then
 * shows a progress image until a single-value read of the reference completes, and only then
 * attaches the adapter. onStop detaches and cleans up the adapter and nulls it, so later callbacks
 * skip their work. For route services the options menu adds a bell item that opens the alert
 * subscription dialog with this screen as listener, and onSubscriptionChanged rebuilds the menu
 * and refreshes the list. EventBus events scroll the list or start topic creation, which first
 * requires sign-in.
 */
package com.calvalio.CTPM.screen;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.TopicListAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.StateEvents;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.util.RouteAlertDialogs;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TopicsScreen extends LiveScreen implements TransitLib.SubscriptionListener {

    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;
    @BindView(R.id.loading_image)
    ImageView loadingImage;
    private TopicListAdapter adapter;

    public TopicsScreen() {
        super(R.layout.screen_topics);
        // Without this the fragment's onCreateOptionsMenu is not called and the subscribe item
        // never appears.
        super.setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(super.getContext()));

        // With no item animator, notifyDataSetChanged redraws rows in place with no change
        // animations.
        recyclerView.setItemAnimator(null);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Any adapter left from an earlier start is detached from the RecyclerView before its
        // cleanup, so the list never holds a cleaned-up adapter.
        if (adapter != null) {
            recyclerView.setAdapter(null);
            adapter.cleanup();
        }

        adapter = new TopicListAdapter(getTopicsRef(), this.getService(), this.getUserId());

        setProgressVisible(loadingImage, true);
        // The single read serves only as a signal that the topics have loaded, so the list is not
        // shown empty before the first data arrives. On cancel nothing changes: the progress image
        // stays and no adapter is attached.
        getTopicsRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                setProgressVisible(loadingImage, false);
                recyclerView.setAdapter(adapter);
            }

            @Override
            public void onCancelled(DatabaseError error) {
                // Do nothing.
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        if (adapter != null) {
            recyclerView.setAdapter(null);
            adapter.cleanup();
            // Nulling the field makes onAuthStateChanged and onSubscriptionChanged skip adapter
            // work while the screen is stopped.
            adapter = null;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        final NearbyService service = super.getService();
        // Only route services get the subscribe item; other services and a null service add
        // nothing to the menu.
        if (service != null && service instanceof NearbyRoute) {
            final NearbyRoute.AlertSubscriptionType subscriptionType =
                    ServiceAlertLoader.getSubscriptionType((NearbyRoute) service);
            // Any subscription type other than NEVER shows the active bell, and the same test
            // below picks the update menu instead of the subscribe menu.
            int resId = subscriptionType != NearbyRoute.AlertSubscriptionType.NEVER ?
                    R.drawable.bell_active : R.drawable.bell;

            // mutate() gives this drawable its own state, so tinting it with the service's text
            // colour does not tint other uses of the same resource.
            Drawable subscribeIcon = ContextCompat.getDrawable(super.getContext(), resId).mutate();
            subscribeIcon.setColorFilter(super.getService().getTextColor(), PorterDuff.Mode.SRC_ATOP);

            MenuItem subscribeItem = menu.add(0, R.id.subscribe_button, 0, R.string.subscribe)
                    .setIcon(subscribeIcon);
            subscribeItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // subscriptionType is the value captured when the menu was built. It stays
                    // current because onSubscriptionChanged invalidates the menu and that rebuilds
                    // the item.
                    int menuId = subscriptionType != NearbyRoute.AlertSubscriptionType.NEVER ?
                            R.menu.alert_update : R.menu.alert_subscribe;

                    RouteAlertDialogs.showSubscriptionDialog(getActivity(), (NearbyRoute) service,
                            TopicsScreen.this, R.string.receive_notifications_for_reports,
                            menuId);
                    return true;
                }
            });
            MenuItemCompat.setShowAsAction(subscribeItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth auth) {
        super.onAuthStateChanged(auth);

        if (adapter != null) {
            adapter.setTitle(getUserId());
        }
    }

    @Override
    public void onSubscriptionChanged(int mode, boolean success) {
        // The work is posted to the UI thread, and it is skipped when the fragment has no
        // activity.
        if (this.getActivity() != null) {
            this.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // adapter is checked inside run() because the runnable executes later,
                    // possibly after onStop has nulled it.
                    if (adapter != null) {
                        android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdjustLastScroll(StateEvents.IndexChanged event) {
        // Runs on the main thread, as the subscription requires, because it scrolls a view.
        recyclerView.smoothScrollToPosition(event.index);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCreateTopic(final TopicEvents.TopicCleared event) {
        // When signed out, the sign-in dialog is shown and dismissing it retries this method only
        // if sign-in succeeded, which then takes the else branch. If sign-in did not succeed,
        // nothing is posted.
        if (!isSignedIn()) {
            super.showSignInDialog(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (isSignedIn()) {
                        onCreateTopic(event);
                    }
                }
            }, R.string.transit_live_signin_description_create_report);

        } else {
            // The bundle carries the service and an allRoute flag, and is posted on the default
            // EventBus keyed by the topic-create layout id.
            Bundle bundle = new Bundle();
            bundle.putSerializable("service", this.getService());
            bundle.putBoolean("allRoute", true);

            BundleEvents.BundleWithCode bundleWithCode = new BundleEvents.BundleWithCode(
                    R.layout.screen_topic_create, bundle);
            org.greenrobot.eventbus.EventBus.getDefault().post(bundleWithCode);
        }
    }
}
