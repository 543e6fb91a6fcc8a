/*
 * Receives messages from the handheld, parses each payload as JSON and dispatches nearby_request
 * messages by their status field. Payloads that are not valid JSON are logged and dropped, and
 * other paths are ignored. Depending on status, it updates WearableStateStore, records the source
 * node for NearbyActivity, or sends a local broadcast that NearbyActivity's receiver handles.
 */
package com.calvalio.CTPM.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.calvalio.CTPM.NearbyActivity;
import com.calvalio.CTPM.util.WearableStateStore;
import com.calvalio.CTPM.model.WearableError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens for messages from the handheld device
 */
public class ListenToHandheldService extends WearableListenerService {
    @Override
    public void onCreate() {
        super.onCreate();

        // Calls getInstance so the store is created with this service's context before any message
        // is dispatched.
        WearableStateStore.getInstance(this);
    }

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String messagePath = messageEvent.getPath();
        // Decodes the bytes with the platform default charset.
        String jsonString = new String(messageEvent.getData());
        String messageNodeId = messageEvent.getSourceNodeId();

        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            dispatchRequest(messagePath, jsonObject, messageNodeId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dispatchRequest(String messagePath, JSONObject jsonObject, String messageNodeId) {
        // A missing status gives 0, which the inner switch ignores.
        int status = jsonObject.optInt("com.calvalio.key.wearable_request_status", 0);

        switch (messagePath) {
            case "/transit-app/nearby_request":
                switch (status) {
                    // Stores the status and the sending node, so later messages from
                    // NearbyActivity go back to that node.
                    case 2:
                        WearableStateStore.getInstance(this).setRequestStatus(status);
                        NearbyActivity.setHandheldNodeId(messageNodeId);
                        break;
                    case 4:
                        WearableError wearableError = new WearableError(jsonObject.optJSONObject("com.calvalio.key.wearable_error"));
                        // HANDHELD_NOT_INITIALIZED errors are stored but flagged as not shown.
                        // Only for them is status 4 also recorded.
                        boolean showWearableError = !wearableError.getWearableErrorType().equals(WearableError.WearableErrorType.HANDHELD_NOT_INITIALIZED);
                        WearableStateStore.getInstance(this).setWearableError(wearableError, showWearableError);

                        if (!showWearableError)
                            WearableStateStore.getInstance(this).setRequestStatus(status);

                        break;
                    case 5:
                        // Stores the path and broadcasts only the status; NearbyActivity then
                        // dismisses its progress dialog.
                        WearableStateStore.getInstance(this).setRequestPath(messagePath);

                        Intent intent = new Intent("/transit-app/nearby_request");
                        intent.putExtra("com.calvalio.key.wearable_request_status", status);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        break;
                    case 3:
                        WearableStateStore.getInstance(this).setRequestStatus(status);

                        Intent intent1 = new Intent("/transit-app/nearby_request");
                        intent1.putExtra("com.calvalio.key.wearable_request_status", status);
                        // Both payloads are forwarded as strings, and the receiver parses them
                        // with Gson.
                        intent1.putExtra("com.calvalio.key.nearby", jsonObject.optString("com.calvalio.key.nearby"));
                        intent1.putExtra("com.calvalio.key.route_bitmaps", jsonObject.optString("com.calvalio.key.route_bitmaps"));
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent1);
                        break;
                }
                break;
        }
    }
}
