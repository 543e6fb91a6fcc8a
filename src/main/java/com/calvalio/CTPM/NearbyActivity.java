/*
 * Shows a wearable list of nearby transit routes that it requests from the paired handheld and
 * fills from broadcast replies. onCreate waits for the WatchViewStub to inflate a shape-specific
 * layout, records round, chin and inset in ScreenShapeHelper, swaps in the list container, shows a
 * progress dialog, sends the first request and builds the adapter. Requests go out through
 * WearableMessenger. Answers come back as local broadcasts to requestStatusReceiver, which parses
 * them into a NearbyResult for handleNearbyResult. pendingInitialLoad is set again on pause, on
 * error and when an error is shown, so the next accepted result runs the adapter's initial-load
 * step once.
 */
package com.calvalio.CTPM;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.view.WatchViewStub;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.calvalio.CTPM.adapter.WearableRoutesAdapter;
import com.calvalio.CTPM.dialog.DialogFragments;
import com.calvalio.CTPM.dialog.ProgressDialogs;
import com.calvalio.CTPM.util.RouteBitmapCache;
import com.calvalio.CTPM.util.ScreenShapeHelper;
import com.calvalio.CTPM.util.WearableMessenger;
import com.calvalio.CTPM.model.WearableError;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.MinorErrorLayout;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NearbyActivity extends BaseWearActivity implements Handler.Callback, DialogFragments.DialogResultListener, WearableMessenger.WearableCallback, MinorErrorLayout.MinorErrorListener {
    private WearableRoutesAdapter adapter;
    /**
     * When true, the next onPause skips cleanup() and clears the flag, so it only affects a single
     * pause.
     */
    private boolean skipPauseCleanup = false;
    /**
     * Guards sendNearbyRequest until the stub callback has set up the list and container. Requests
     * made earlier, such as from the first onResume, return null without sending.
     */
    private boolean layoutInflated;
    private boolean pendingInitialLoad = true;
    /**
     * Wall-clock milliseconds at which the last non-update result was applied.
     */
    private long lastUpdateTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layoutInflated = false;
        pendingInitialLoad = true;
        setContentView(R.layout.device_shape_stub);

        WatchViewStub stub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        stub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub watchViewStub) {
                int inset = 0;
                boolean round = true, chin = false;

                // A missing rect_device view means the round layout was inflated. A round screen
                // whose height differs from its width counts as having a chin, and the inset is
                // the difference: 320 wide by 290 high gives an inset of 30.
                if (findViewById(R.id.rect_device) == null) {
                    DisplayMetrics metrics = getResources().getDisplayMetrics();
                    if (metrics.heightPixels != metrics.widthPixels) {
                        chin = true;
                        inset = metrics.widthPixels - metrics.heightPixels;
                    }
                } else {
                    round = false;
                }

                // Replaces the stub layout, so views must be looked up after this call.
                setContentView(R.layout.listview_container);
                setupViews();

                ScreenShapeHelper screenShapeHelper = ScreenShapeHelper.getInstance(getResources());
                screenShapeHelper.setRound(round);
                screenShapeHelper.setChin(chin);
                screenShapeHelper.setInset(inset);

                listView = (ListView) contentContainer.findViewById(R.id.list);
                // Must be set before sendNearbyRequest on the next line, or that request is
                // dropped.
                layoutInflated = true;

                ProgressDialogs.show(getFragmentManager(), loadingMessage, contentContainer);
                sendNearbyRequest();

                adapter = new WearableRoutesAdapter(NearbyActivity.this);
                listView.setAdapter(adapter);

                // Needs the adapter built above, because setupListView calls adapter.attachTo.
                setupListView();
            }
        });

        // Registered here and again in onResume; onPause removes it.
        WearableMessenger.getInstance(this).addCallback(this);
        messageHandler = new MessageHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        WearableMessenger.getInstance(this).addCallback(this);
        // Resends on every resume; before the layout is inflated this returns early.
        sendNearbyRequest();
    }

    @Override
    protected void onPause() {
        super.onPause();
        WearableMessenger.getInstance(this).removeCallback(this);

        // cleanup runs on every pause except one explicitly skipped through skipPauseCleanup.
        if (!skipPauseCleanup)
            cleanup();
        else
            skipPauseCleanup = false;

        ProgressDialogs.dismiss(getFragmentManager(), true);

        // Makes the first result after returning count as an initial load again.
        pendingInitialLoad = true;
    }

    @Override
    public void onDataChanged() {
        sendNearbyRequest();
    }

    @Override
    public void setupListView() {
        super.setupListView();

        View footer = getLayoutInflater().inflate(R.layout.nearby_footer, listView, false);
        listView.addFooterView(footer);

        adapter.attachTo(listView);

        reloadData();
    }

    @Override
    protected int getHeaderLayoutId() {
        return R.layout.nearby_header;
    }

    @Override
    protected void addRoundDecoration() {
        ScreenShapeHelper screenShapeHelper = ScreenShapeHelper.getInstance(getResources());
        if (screenShapeHelper.hasInset())
            screenShapeHelper.applyInset(listView);
    }

    @Override
    public BroadcastReceiver getRequestStatusReceiver() {
        return requestStatusReceiver;
    }

    /**
     * UPDATE results always replace the list. Notify-on-change is off, so the clear and the add
     * produce a single notifyDataSetChanged. If addServices reports zero services added, the empty
     * list is shown, a NO_NEARBY_LINES error is raised and the method returns before loading
     * finishes. Any other result is applied once, because the delivered flag stops the same object
     * from being reapplied, and its time is recorded. Both paths that continue then close the
     * loading helper, progress dialog and refresh indicator.
     */
    public void handleNearbyResult(NearbyResult nearbyResult) {
        NearbyService[] services = nearbyResult.getServices();

        if (nearbyResult.getType() == NearbyResult.UPDATE) {
            adapter.setNotifyOnChange(false);
            adapter.clear();

            if (adapter.addServices(services) > 0)
                adapter.notifyDataSetChanged();
            else {
                adapter.notifyDataSetChanged();

                showWearableError(new WearableError(WearableError.WearableErrorType.NO_NEARBY_LINES, "No nearby lines sent from the handheld met the criteria to be displayed on the wearable", "/transit-app/nearby_request"));
                cleanup();
                return;
            }
        } else if (!nearbyResult.isDelivered()) {
            lastUpdateTime = new Date().getTime();
            adapter.clear();
            adapter.addServices(services);

            nearbyResult.setDelivered(true);
        }

        // Runs only for the first result after create, pause or an error.
        if (pendingInitialLoad) {
            adapter.notifyInitialLoad();
            pendingInitialLoad = false;
        }

        loadingHelper.finishLoading();

        ProgressDialogs.dismiss(getFragmentManager(), true);

        refreshIndicator.hide();
    }

    @Override
    protected JSONObject sendNearbyRequest() {
        if (!layoutInflated)
            return null;

        JSONObject message = super.sendNearbyRequest();
        if (message == null)
            return null;

        if (loadingHelper != null && loadingHelper.isLoading())
            loadingHelper.cancelLoading();

        WearableMessenger.getInstance(this).sendToHandheld(getRequestPath(), message.toString());
        return message;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class gets the first chance; only codes it does not handle reach the switch.
        if (super.handleMessage(msg))
            return true;

        switch (msg.what) {
            // Code 0 sends a JSON object with true under the confirm-updates key to
            // handheldNodeId. Code 2 resends the nearby request. Any other code returns false to
            // report it unhandled.
            case 0:
                try {
                    JSONObject confirmation = new JSONObject();
                    confirmation.put("/transit-app/confirm_updates", true);
                    WearableMessenger.getInstance(this).sendMessage(handheldNodeId, "/transit-app/confirm_updates", confirmation.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                sendNearbyRequest();
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    protected String getRequestPath() {
        return "/transit-app/nearby_request";
    }

    @Override
    protected void onWearableError(WearableError wearableError, boolean showErrorLayout) {
        super.onWearableError(wearableError, showErrorLayout);

        // The base class handles the error first, then local state is cleared and the initial-load
        // step is rearmed.
        cleanup();

        pendingInitialLoad = true;
    }

    @Override
    public void onDialogButton(int button) {
        // Positive retries and shows the progress dialog again, negative closes the activity, and
        // any other button is ignored.
        if (button == Dialog.BUTTON_POSITIVE) {
            sendNearbyRequest();
            ProgressDialogs.show(getFragmentManager(), loadingMessage, contentContainer);
        } else if (button == Dialog.BUTTON_NEGATIVE)
            finish();
    }

    @Override
    public void onErrorShown() {
        super.onErrorShown();

        // The adapter is still null if an error appears before the layout is inflated.
        if (adapter != null) {
            adapter.clear();
            adapter.reset();
        }

        pendingInitialLoad = true;

        reloadData();
    }

    @Override
    public boolean onErrorType(WearableError.WearableErrorType type) {
        // The four listed types, plus any the base class accepts, return true; every other type
        // returns false.
        if (super.onErrorType(type))
            return true;

        switch (type) {
            case HANDHELD_NOT_INITIALIZED:
            case LOCATION_UNAVAILABLE:
            case NO_NEARBY_LINES:
            case UNSUPPORTED_REGION:
                return true;
        }

        return false;
    }

    @Override
    public void onRetry() {
        super.onRetry();
        sendNearbyRequest();
    }

    /**
     * The status extra defaults to 0, which matches no case. Status 1 resends the request, 3
     * carries the JSON result and the route bitmap map, and 5 only dismisses the progress dialog.
     */
    private BroadcastReceiver requestStatusReceiver = new BroadcastReceiver() {
        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {
            int requestStatus = intent.getIntExtra("com.calvalio.key.wearable_request_status", 0);
            switch (requestStatus) {
                case 1:
                    sendNearbyRequest();
                    break;
                case 3:
                    // NearbyService needs its own registered deserializer; other types use Gson
                    // defaults.
                    Gson gson = new GsonBuilder()
                            .registerTypeAdapter(NearbyService.class, new NearbyService.Deserializer())
                            .create();

                    String serializedResult = intent.getStringExtra("com.calvalio.key.nearby");
                    NearbyResult nearbyResult = gson.fromJson(serializedResult, NearbyResult.class);

                    String serializedRouteBitmaps = intent.getStringExtra("com.calvalio.key.route_bitmaps");
                    HashMap<String, Bitmap> routeBitmaps = gson.fromJson(serializedRouteBitmaps, HashMap.class);
                    // Bitmaps are cached before the result reaches the adapter.
                    RouteBitmapCache.cacheBitmaps(routeBitmaps);

                    // If Gson returns null without throwing, the result is reported as an OTHER
                    // error instead.
                    if (nearbyResult != null)
                        handleNearbyResult(nearbyResult);
                    else
                        showWearableError(new WearableError(WearableError.WearableErrorType.OTHER, "null nearbyResult after deserialization did not throw any exceptions", "/transit-app/nearby_request"));

                    break;
                case 5:
                    ProgressDialogs.dismiss(getFragmentManager(), true);
                    break;
            }
        }
    };

    /**
     * A direction of -1 from the adapter means nothing is sent. Otherwise the route's index,
     * global id and chosen direction go to the handheld node as one JSON message.
     */
    public View.OnClickListener routeDirectionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int direction = adapter.getDirection(view);
            if (direction != -1) {
                // The view's tag_route tag must hold the adapter position as an Integer.
                NearbyRoute route = (NearbyRoute) adapter.getItem((Integer) view.getTag(R.id.tag_route));

                try {
                    JSONObject request = new JSONObject();
                    request.put("com.calvalio.key.nearby/route_index", route.getIdRef());
                    request.put("com.calvalio.key.nearby/global_route_id", route.getGlobalRouteID());
                    request.put("/transit-app/wearable_change_route_direction", direction);

                    WearableMessenger.getInstance(NearbyActivity.this).sendMessage(handheldNodeId, "/transit-app/wearable_change_route_direction", request.toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
