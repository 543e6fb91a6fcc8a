/*
 * Keeps one shared GoogleApiClient with location and wearable APIs and sends string messages to
 * wearable nodes. Messages are queued as JSON records while disconnected, and handheld-bound ones
 * also wait until a peer node is known. On connection it looks up the local node, picks a peer
 * from the connected nodes, sends the queue and calls onReady on each registered callback.
 * Connection failures show a resolution or Play Services dialog when the stored context is an
 * activity, and they always reach the callbacks through onError.
 */
package com.calvalio.CTPM.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.calvalio.CTPM.model.WearableError;
import com.calvalio.CTPM.model.WearableError.WearableErrorType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WearableMessenger implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final long LOCATION_FRESHNESS_MS = TimeUnit.MINUTES.toMillis(5);
    private static final float LOCATION_ACCURACY_M = 100f;
    private static String localNodeId;
    private static String peerNodeId;
    private static WearableMessenger instance = null;
    private GoogleApiClient apiClient;
    private LinkedList<WearableCallback> callbacks;
    private boolean connected;
    private Context context;
    private Dialog errorDialog;
    /**
     * Queued sends, each a JSON object holding the recipient node id, message path and data
     * string; "handheld" as the recipient means the peer node.
     */
    private List<JSONObject> pendingMessages;

    private WearableMessenger(Context context) {
        this.pendingMessages = new ArrayList();
        this.callbacks = new LinkedList();
        this.connected = false;
        this.context = context;
        this.apiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(com.google.android.gms.location.LocationServices.API).addApi(Wearable.API).build();
        this.apiClient.connect();
    }

    /**
     * The first caller's context builds the client. Later activity contexts replace the stored
     * one, so dialogs attach to the latest activity, and they reconnect the client when it is
     * neither connected nor connecting.
     */
    public static WearableMessenger getInstance(Context context) {
        if (instance == null) {
            instance = new WearableMessenger(context);
        }
        if (context instanceof Activity) {
            instance.context = context;
            if (!(instance.apiClient.isConnected() || instance.apiClient.isConnecting())) {
                instance.apiClient.connect();
            }
        }
        return instance;
    }

    public static boolean isLocationFresh(Location location) {
        if (location == null) {
            return false;
        }
        // Compares the fix time with the wall clock: a fix 4 minutes old is fresh, one exactly 5
        // minutes old is not.
        return System.currentTimeMillis() - location.getTime() < LOCATION_FRESHNESS_MS;
    }

    /**
     * A fix is accurate when it reports an accuracy radius of at most 100 metres; a null fix, or
     * one without an accuracy, is not.
     */
    public static boolean isLocationAccurate(Location location) {
        return location != null && location.hasAccuracy() && location.getAccuracy() <= LOCATION_ACCURACY_M;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Set before the node lookups return, so direct sendMessage calls go out at once while
        // sendToHandheld keeps queuing until a peer id arrives.
        this.connected = true;
        Wearable.NodeApi.getLocalNode(this.apiClient).setResultCallback(new ResultCallback<NodeApi.GetLocalNodeResult>() {
            @Override
            public void onResult(NodeApi.GetLocalNodeResult nodes) {
                WearableMessenger.localNodeId = nodes.getNode().getId();
            }
        });
        // The queue is flushed only after the connected-node list is in, so queued handheld
        // messages can use the chosen peer.
        Wearable.NodeApi.getConnectedNodes(this.apiClient).setResultCallback(new ResultCallback<NodeApi.GetConnectedNodesResult>() {
            @Override
            public void onResult(NodeApi.GetConnectedNodesResult nodes) {
                setPeerNodeFromNodes(nodes.getNodes());
                flushPendingMessages();
            }
        });
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Marking the client disconnected makes new sends queue while it reconnects.
        this.connected = false;
        this.apiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        this.connected = false;
        WearableErrorType type = WearableErrorType.GOOGLE_API_CLIENT_ERROR;
        if (this.context instanceof Activity) {
            if (result.hasResolution()) {
                try {
                    // Request code 1 is used for both the resolution and the error dialog; if
                    // starting the resolution throws, the error is reported with type OTHER.
                    result.startResolutionForResult((Activity) this.context, 1);
                } catch (Exception e) {
                    type = WearableErrorType.OTHER;
                }
            } else {
                this.errorDialog = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), (Activity) this.context, 1);
                if (this.errorDialog != null) {
                    this.errorDialog.show();
                }
            }
        }
        // Reached on every failure, with or without an activity; the error path always names
        // GOOGLE_API_CLIENT_ERROR, whatever the type.
        notifyError(new WearableError(type, "GoogleApiClient connection failed. Result code: " + Integer.toString(result.getErrorCode()), "/" + WearableErrorType.GOOGLE_API_CLIENT_ERROR.name()));
    }

    private void flushPendingMessages() {
        // Iterates over a copy, since sending may queue a message again
        Iterator<JSONObject> iter = new ArrayList<>(this.pendingMessages).iterator();
        while (iter.hasNext()) {
            JSONObject message = iter.next();
            String recipientNodeId = message.optString("com.calvalio.key.recipient_node_id");
            String messagePath = message.optString("com.calvalio.key.message_to_send_path");
            String dataBundle = message.optString("com.calvalio.key.data_to_send_bundle");
            // "handheld" records go through sendToHandheld, which queues a new record if no peer
            // is known yet; the original record is then removed, so each pending send stays queued
            // once.
            if (recipientNodeId == null || !recipientNodeId.equals("handheld")) {
                sendMessage(recipientNodeId, messagePath, dataBundle);
            } else {
                sendToHandheld(messagePath, dataBundle);
            }
            this.pendingMessages.remove(message);
        }
        // Callbacks hear onReady after each flush, even when nothing was queued.
        notifyReady();
    }

    public String getLocalNodeId() {
        return localNodeId;
    }

    public void sendMessage(String recipientNodeID, String msgBundlePath, String value) {
        if (!this.connected) {
            queueMessage(recipientNodeID, msgBundlePath, value);
        } else {
            // Sends the value's bytes in the platform default charset without waiting for or
            // checking the delivery result.
            Wearable.MessageApi.sendMessage(this.apiClient, recipientNodeID, msgBundlePath, value.getBytes());
        }
    }

    public void sendToHandheld(String msgBundlePath, String value) {
        if (!this.connected || peerNodeId == null) {
            queueMessage("handheld", msgBundlePath, value);
        } else {
            sendMessage(peerNodeId, msgBundlePath, value);
        }
    }

    public void sendError(String key, WearableError error) {
        try {
            JSONObject data = new JSONObject();
            data.put("com.calvalio.key.wearable_error", error.toJSON());
            // The error JSON travels with request status 4, on the path given by the error itself,
            // to the node named by key.
            data.put("com.calvalio.key.wearable_request_status", 4);
            sendMessage(key, error.getErrorPath(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void queueMessage(String recipientNodeID, String msgBundlePath, String value) {
        try {
            JSONObject queuedMessageData = new JSONObject();
            queuedMessageData.put("com.calvalio.key.data_to_send_bundle", value);
            queuedMessageData.put("com.calvalio.key.message_to_send_path", msgBundlePath);
            queuedMessageData.put("com.calvalio.key.recipient_node_id", recipientNodeID);
            this.pendingMessages.add(queuedMessageData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Prefers a nearby node, otherwise keeps the last one
    private void setPeerNodeFromNodes(List<Node> nodes) {
        // Example: nodes [A, B nearby, C] choose B; [A, C] with none nearby choose C; an empty
        // list keeps the previous peer.
        for (Node node : nodes) {
            peerNodeId = node.getId();
            if (node.isNearby()) {
                return;
            }
        }
    }


    /**
     * A callback already registered is not added twice, so one removeCallback always detaches it.
     */
    public void addCallback(WearableCallback callback) {
        if (!this.callbacks.contains(callback)) {
            this.callbacks.add(callback);
        }
    }

    public void removeCallback(WearableCallback callback) {
        this.callbacks.remove(callback);
    }

    public void notifyError(WearableError error) {
        // Callbacks run in registration order on the calling thread; they must not add or remove
        // callbacks while being notified, since the list's iterator is fail-fast.
        if (this.callbacks != null && !this.callbacks.isEmpty()) {
            Iterator it = this.callbacks.iterator();
            while (it.hasNext()) {
                ((WearableCallback) it.next()).onError(error);
            }
        }
    }

    public void notifyReady() {
        if (this.callbacks != null && !this.callbacks.isEmpty()) {
            Iterator it = this.callbacks.iterator();
            while (it.hasNext()) {
                ((WearableCallback) it.next()).onReady();
            }
        }
    }

    /**
     * Registered listeners: onReady follows each queue flush after connecting, and onError follows
     * a connection failure.
     */
    public interface WearableCallback {
        void onError(WearableError wearableError);

        void onReady();
    }
}
