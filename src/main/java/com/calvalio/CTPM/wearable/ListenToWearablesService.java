/*
 * Receives messages from paired wearables, parses each payload as JSON and routes it by message
 * path to that node's nearby session. A nearby request starts or stops the session, a direction
 * change updates a selection in it, and a confirmation records that the watch took the last
 * update. The sending node's id is the session key throughout, so replies and updates go back to
 * the same watch.
 */
package com.calvalio.CTPM.wearable;

import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.WearableListenerService;
import com.calvalio.CTPM.util.WearableMessenger;

import org.json.JSONException;
import org.json.JSONObject;

public class ListenToWearablesService extends WearableListenerService {

    @Override
    public void onMessageReceived(MessageEvent messageEvent) {
        String path = messageEvent.getPath();
        // The payload bytes are decoded with the platform default charset. The JSON parse below
        // throws on anything that is not a JSON object, and such a message is logged and dropped.
        String data = new String(messageEvent.getData());
        String node = messageEvent.getSourceNodeId();

        try {
            JSONObject jsonData = new JSONObject(data);
            dispatchRequest(path, jsonData, node);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void dispatchRequest(String path, JSONObject data, String node) {

        int requestType;
        // Maps the path to a request code. An unknown path gets -1, which matches no case below
        // and is ignored.
        switch (path) {
            case "/transit-app/nearby_request":
                requestType = 2;
                break;
            case "/transit-app/wearable_change_route_direction":
                requestType = 1;
                break;
            case "/transit-app/confirm_updates":
                requestType = 0;
                break;
            default:
                requestType = -1;
                break;
        }

        // A missing status reads as 0, which no nearby case handles.
        int mode = data.optInt("com.calvalio.key.wearable_request_status", 0);

        switch (requestType) {
            case 2:
                switch (mode) {
                    // Status 1 opens or reuses the session. The image scale only takes effect when
                    // the session is first created; an existing session keeps its earlier scale. A
                    // status-2 reply carrying this device's node id goes out before loading
                    // starts.
                    case 1:
                        sendFailureReply(node, path);
                        float imageScale = (float) data.optDouble("com.calvalio.key.wearable_image_scale", 1d);
                        NearbyWearableSession session = NearbyWearableSession.getOrCreate(node, this, imageScale);
                        session.startLoading();
                        break;
                    case 4:
                        NearbyWearableSession.stopUpdates(node);
                        break;
                    case 5:
                        NearbyWearableSession.stopUpdates(node);
                        break;
                }
                break;
            case 1:
                long routeId = data.optLong("com.calvalio.key.nearby/route_index");
                // The new index is stored under a key equal to the message path itself.
                int newSelectionIndex = data.optInt(path);
                NearbyWearableSession.changeRouteDirection(node, routeId, newSelectionIndex);
                break;
            case 0:
                NearbyWearableSession.onRequestReceived(node);
                break;
        }
    }

    private void sendFailureReply(String node, String originalRequestPath) {
        try {
            JSONObject returnData = new JSONObject();
            returnData.put("com.calvalio.key.wearable_request_status", 2);
            returnData.put("com.calvalio.key.handheld_node", WearableMessenger.getInstance(this).getLocalNodeId());
            WearableMessenger.getInstance(this).sendMessage(node, originalRequestPath, returnData.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
