package com.calvalio.CTPM;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.calvalio.CTPM.dialog.DialogFragments;
import com.calvalio.CTPM.dialog.ProgressDialogs;
import com.calvalio.CTPM.model.WearableError;
import com.calvalio.CTPM.ui.MinorErrorLayout;
import com.calvalio.CTPM.util.ScreenShapeHelper;
import com.calvalio.CTPM.util.WearableMessenger;
import com.calvalio.CTPM.util.WearableStateStore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the watch screens that show a list fed by the handheld. A subclass sends its request on
 * getRequestPath; the handheld's answers arrive through ListenToHandheldService, as a local
 * broadcast for getRequestStatusReceiver and as status changes and errors in WearableStateStore.
 * <p>
 * Request statuses: 1 request (watch to handheld), 2 the handheld has the request, 3 a result,
 * 4 an error, 5 stop updates. Handler messages: 0 confirm a result to the handheld and 2 request
 * again (both handled by the subclass), 1 the handheld did not answer in time (handled here).
 */
@SuppressWarnings("deprecation")
public abstract class BaseWearActivity extends Activity implements Handler.Callback, MinorErrorLayout.MinorErrorListener {
    /**
     * The three what values must stay distinct, because removeMessages drops every queued message
     * with the given what.
     */
    protected static final int MESSAGE_CONFIRM_UPDATES = 0;
    protected static final int MESSAGE_REQUEST_TIMEOUT = 1;
    protected static final int MESSAGE_REQUEST_AGAIN = 2;

    /**
     * How long the handheld may take from receiving a request to sending its result.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000L;
    /**
     * Delay before asking again a handheld that answered it is not ready yet.
     */
    private static final long RETRY_DELAY_MS = 5000L;

    /**
     * Node id of the handheld that last acknowledged a request; confirmations and direction
     * changes are sent to it. Null until a handheld has answered.
     */
    protected static String handheldNodeId;

    /**
     * Set by the subclass before setupListView. reloadData does nothing while it is null.
     */
    protected ListView listView;
    /**
     * Root view of the layout set before setupViews; it is hidden while the progress dialog shows.
     */
    protected View contentContainer;
    /**
     * Set in setupViews from R.string.loading_lines, and null before then.
     */
    protected String loadingMessage;
    /**
     * Null until setupViews runs, so every use in this class checks for null first.
     */
    protected RequestLoadingHelper loadingHelper;
    /**
     * Small spinner over the content, shown while a list that already has rows is refreshed.
     */
    protected ContentLoadingProgressBar refreshIndicator;
    /**
     * onPause and onDestroy empty its queue, so no delayed message reaches a screen that is no
     * longer visible.
     */
    protected Handler messageHandler;
    /**
     * Added over the content by setupViews. It is null before then, and every use here checks for
     * that.
     */
    protected MinorErrorLayout errorLayout;

    /**
     * The last error reported to this screen; cleared by a retry or a new connection.
     */
    private WearableError lastError;

    /**
     * Static, so it is shared by every screen. A node that answered on one screen is where the
     * next screen's stop message goes.
     */
    public static void setHandheldNodeId(String nodeId) {
        handheldNodeId = nodeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses may replace it with their own in onCreate; it exists before any view callback.
        messageHandler = new MessageHandler(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered before the subclass sends its request in onResume, so no answer is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(getRequestStatusReceiver(), new IntentFilter(getRequestPath()));
        WearableStateStore.getInstance(this).addListener(stateListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // getRequestStatusReceiver must return the same instance it returned in onResume, or this
        // unregister does not match the registration.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(getRequestStatusReceiver());
        WearableStateStore.getInstance(this).removeListener(stateListener);

        // Nothing is confirmed, retried or timed out while the screen is not visible.
        if (loadingHelper != null)
            loadingHelper.cancelLoading();
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Emptied again so nothing queued since onPause runs on a destroyed screen.
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * The path requests are sent on; the local broadcasts of the answers use it as their action.
     */
    protected abstract String getRequestPath();

    public abstract BroadcastReceiver getRequestStatusReceiver();

    /**
     * Called when the data shown is out of date because the connection to the handheld came back
     * after a failure. Subclasses request their data again.
     */
    public abstract void onDataChanged();

    /**
     * Layout of the list header, or 0 for none.
     */
    protected int getHeaderLayoutId() {
        return 0;
    }

    /**
     * Called by setupListView on a round screen. Nothing is added by default.
     */
    protected void addRoundDecoration() {
    }

    /**
     * Must be called right after the content layout is set: it finds the content root and adds the
     * error banner and the refresh spinner over it.
     */
    public void setupViews() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The first child of android.R.id.content is the layout given to setContentView. With no
        // child, the content frame itself stands in.
        contentContainer = content.getChildCount() > 0 ? content.getChildAt(0) : content;

        loadingMessage = getString(R.string.loading_lines);
        loadingHelper = new RequestLoadingHelper();

        errorLayout = new MinorErrorLayout(this).setListener(this);
        // addContentView adds the banner to the same frame, drawn above the content layout and
        // centred in it.
        addContentView(errorLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // This is 24dp in pixels, e.g. 48 px at density 2.0. The top margin below is half of it,
        // 12dp.
        int spinnerSize = (int) (getResources().getDisplayMetrics().density * 24);
        refreshIndicator = new ContentLoadingProgressBar(this, null);
        refreshIndicator.setIndeterminate(true);
        // ContentLoadingProgressBar.show waits a short moment before appearing, so a quick refresh
        // never flashes the spinner.
        refreshIndicator.setVisibility(View.GONE);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(spinnerSize, spinnerSize, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        spinnerParams.topMargin = spinnerSize / 2;
        addContentView(refreshIndicator, spinnerParams);
    }

    /**
     * Adds the header and, on a round screen, the round decoration. listView must be set.
     */
    public void setupListView() {
        int headerLayoutId = getHeaderLayoutId();
        if (headerLayoutId != 0) {
            // Inflated against listView for its layout params but not attached; addHeaderView
            // attaches it.
            View header = getLayoutInflater().inflate(headerLayoutId, listView, false);
            // The header is not selectable, so a tap on it is not a list click.
            listView.addHeaderView(header, null, false);
        }

        if (ScreenShapeHelper.getInstance(getResources()).isRound())
            addRoundDecoration();
    }

    /**
     * Shows the list, or hides it while an error is shown in its place.
     */
    public void reloadData() {
        // Before the list is set, an error banner change has nothing to show or hide.
        if (listView == null)
            return;

        boolean errorShown = errorLayout != null && errorLayout.isErrorShown();
        // INVISIBLE rather than GONE keeps the list's space in the layout.
        listView.setVisibility(errorShown ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Builds the request message: status 1 with the watch's display density, which the handheld
     * uses to scale the route images. A pending retry is dropped, since this request replaces it.
     * Returns null, and nothing must be sent, when the screen is finishing.
     */
    protected JSONObject sendNearbyRequest() {
        if (isFinishing())
            return null;

        messageHandler.removeMessages(MESSAGE_REQUEST_AGAIN);
        try {
            JSONObject message = new JSONObject();
            message.put("com.calvalio.key.wearable_request_status", 1);
            // density is a float. It goes into the JSON as a double, e.g. 1.5.
            message.put("com.calvalio.key.wearable_image_scale", (double) getResources().getDisplayMetrics().density);
            return message;
        } catch (JSONException e) {
            // JSONObject.put throws here only for a NaN or infinite double. In that case nothing
            // is sent.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Stops the current request: the timeout and pending confirmation are dropped and the
     * handheld is told to stop sending updates (status 5). A retry already scheduled is kept.
     */
    public void cleanup() {
        if (loadingHelper != null)
            loadingHelper.cancelLoading();
        messageHandler.removeMessages(MESSAGE_CONFIRM_UPDATES);
        if (refreshIndicator != null)
            refreshIndicator.hide();

        try {
            JSONObject stop = new JSONObject();
            stop.put("com.calvalio.key.wearable_request_status", 5);
            WearableMessenger messenger = WearableMessenger.getInstance(this);
            // Without a known node id, the stop goes through sendToHandheld instead of to a
            // specific node.
            if (handheldNodeId != null)
                messenger.sendMessage(handheldNodeId, getRequestPath(), stop.toString());
            else
                messenger.sendToHandheld(getRequestPath(), stop.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only the timeout is handled here. Returning false leaves MESSAGE_CONFIRM_UPDATES and
        // MESSAGE_REQUEST_AGAIN to a subclass override.
        if (msg.what == MESSAGE_REQUEST_TIMEOUT) {
            // Shown, so no MESSAGE_REQUEST_AGAIN is queued. A handheld that acknowledged and then
            // went silent is not asked again on its own.
            onWearableError(new WearableError(WearableError.WearableErrorType.NO_RESPONSE_FROM_HANDHELD, "No result from the handheld " + REQUEST_TIMEOUT_MS + " ms after it received the request", getRequestPath()), true);
            return true;
        }
        return false;
    }

    /**
     * A request status the handheld reported through WearableStateStore.
     */
    protected void onRequestStatusChanged(int requestStatus) {
        // Statuses 1, 4 and 5 are ignored here.
        switch (requestStatus) {
            case 2:
                // The handheld is loading: the result must now come within the timeout.
                if (loadingHelper != null)
                    loadingHelper.startLoading();
                // The spinner is for refreshing rows on screen; the progress dialog covers the
                // first load, and hides the content while it shows.
                if (refreshIndicator != null && contentContainer != null && contentContainer.getVisibility() == View.VISIBLE)
                    refreshIndicator.show();
                break;
            case 3:
                // The timeout is not stopped here; only the error state is cleared.
                lastError = null;
                if (errorLayout != null && errorLayout.isErrorShown())
                    errorLayout.hideError();
                // Queued rather than called directly, so the confirmation runs after this callback
                // and can be dropped by cleanup or onPause.
                messageHandler.sendEmptyMessage(MESSAGE_CONFIRM_UPDATES);
                break;
        }
    }

    /**
     * An error from the handheld, the messenger or the request timeout. A shown error goes to
     * showWearableError. One that is not shown, a handheld still initializing, puts the error
     * banner in its refreshing state when this screen handles the type, and the request is sent
     * again after a delay.
     */
    protected void onWearableError(WearableError wearableError, boolean showErrorLayout) {
        // Recorded even when not shown, so onReady can tell whether the last failure was a
        // connection error.
        lastError = wearableError;
        if (loadingHelper != null)
            loadingHelper.cancelLoading();
        if (refreshIndicator != null)
            refreshIndicator.hide();

        if (showErrorLayout) {
            showWearableError(wearableError);
        } else {
            WearableError.WearableErrorType type = wearableError.getWearableErrorType();
            // The type may be null here. Then no banner is shown, but the retry is still queued.
            if (errorLayout != null && type != null && errorLayout.forwardError(type))
                errorLayout.showError(type);
            // Every unshown error queues another retry 5 s later. sendNearbyRequest and onRetry
            // remove a pending one.
            messageHandler.sendEmptyMessageDelayed(MESSAGE_REQUEST_AGAIN, RETRY_DELAY_MS);
        }
    }

    /**
     * Types this screen handles are shown in the error banner, any other in a dialog that offers
     * to retry or to close the screen. GOOGLE_API_CLIENT_ERROR has no message: the messenger has
     * already shown Play services' own dialog for it.
     */
    public void showWearableError(WearableError wearableError) {
        lastError = wearableError;
        if (loadingHelper != null)
            loadingHelper.cancelLoading();
        // Placed before the early return, so an error with no message still ends the first-load
        // dialog.
        ProgressDialogs.dismiss(getFragmentManager(), true);
        if (refreshIndicator != null)
            refreshIndicator.hide();

        WearableError.WearableErrorType type = wearableError.getWearableErrorType();
        // An untyped error is treated as OTHER, so it still gets a message.
        if (type == null)
            type = WearableError.WearableErrorType.OTHER;
        if (type.getMessageId() == -1)
            return;

        // Each type goes either to the banner, when this screen handles it, or to a dialog, never
        // both.
        if (errorLayout != null && errorLayout.forwardError(type))
            errorLayout.showError(type);
        else
            DialogFragments.showErrorDialog(getFragmentManager(), type.getMessageId());
    }

    /**
     * WearableMessenger callback.
     */
    public void onError(WearableError wearableError) {
        // Messenger errors are always shown and never retried automatically.
        onWearableError(wearableError, true);
    }

    /**
     * WearableMessenger callback: connected, with the handheld node known. After a connection
     * failure the data is requested again.
     */
    public void onReady() {
        if (lastError != null && lastError.getWearableErrorType() == WearableError.WearableErrorType.GOOGLE_API_CLIENT_ERROR) {
            // Cleared before onDataChanged, so a repeated onReady does not request the data twice.
            lastError = null;
            onDataChanged();
        }
    }

    @Override
    public boolean onErrorType(WearableError.WearableErrorType errorType) {
        // No type is handled by every screen; subclasses list theirs.
        return false;
    }

    @Override
    public void onErrorShown() {
        // The banner takes the place of both loading indicators.
        ProgressDialogs.dismiss(getFragmentManager(), true);
        if (refreshIndicator != null)
            refreshIndicator.hide();
    }

    @Override
    public void onErrorHidden() {
        // Makes the list visible again now that the banner is gone.
        reloadData();
    }

    @Override
    public void onRetry() {
        // The subclass sends the new request; a retry already scheduled is not needed anymore.
        lastError = null;
        messageHandler.removeMessages(MESSAGE_REQUEST_AGAIN);
    }

    /**
     * Receives store callbacks only between onResume and onPause.
     */
    private final WearableStateStore.StateListener stateListener = new WearableStateStore.StateListener() {
        @Override
        public void onRequestStatusChanged(int requestStatus) {
            BaseWearActivity.this.onRequestStatusChanged(requestStatus);
        }

        @Override
        public void onWearableError(WearableError wearableError, boolean show) {
            BaseWearActivity.this.onWearableError(wearableError, show);
        }
    };

    /**
     * Tracks the wait for the handheld's result after it acknowledged a request; when the wait
     * exceeds the timeout, the screen shows NO_RESPONSE_FROM_HANDHELD.
     */
    public class RequestLoadingHelper {
        private boolean loading = false;

        public boolean isLoading() {
            return loading;
        }

        public void startLoading() {
            loading = true;
            // Removing first restarts the 30 s countdown instead of queueing a second timeout, so
            // a repeated status 2 extends the wait.
            messageHandler.removeMessages(MESSAGE_REQUEST_TIMEOUT);
            messageHandler.sendEmptyMessageDelayed(MESSAGE_REQUEST_TIMEOUT, REQUEST_TIMEOUT_MS);
        }

        /**
         * The result arrived.
         */
        public void finishLoading() {
            stopWaiting();
        }

        /**
         * The wait is abandoned, because a new request replaces it, an error arrived or the
         * screen paused.
         */
        public void cancelLoading() {
            stopWaiting();
        }

        private void stopWaiting() {
            loading = false;
            messageHandler.removeMessages(MESSAGE_REQUEST_TIMEOUT);
        }
    }
}
