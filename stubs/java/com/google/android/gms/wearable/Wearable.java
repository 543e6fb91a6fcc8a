// Stand-in for Google Play services Wearable: com.google.android.gms.wearable.Wearable (not served by any registry).
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The wearable network of the stand-in has one node: this device, which is both the local node
 * and its own connected peer. A message sent to it goes to the app's own listener services (the
 * services whose intent filter has {@link WearableListenerService#BIND_LISTENER_INTENT_ACTION}),
 * on the main looper.
 */
public final class Wearable {
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>();
    public static final NodeApi NodeApi = new LocalNodeApi();
    public static final MessageApi MessageApi = new LocalMessageApi();

    private static final String LOCAL_NODE_ID = UUID.randomUUID().toString().substring(0, 8);
    private static final Node LOCAL_NODE = new Node() {
        @Override
        public String getId() {
            return LOCAL_NODE_ID;
        }

        @Override
        public boolean isNearby() {
            return true;
        }
    };

    private Wearable() {
    }

    private static final class LocalNodeApi implements NodeApi {
        @Override
        public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            return new PendingResult<GetLocalNodeResult>(new GetLocalNodeResult() {
                @Override
                public Node getNode() {
                    return LOCAL_NODE;
                }
            });
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            return new PendingResult<GetConnectedNodesResult>(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.singletonList(LOCAL_NODE);
                }
            });
        }
    }

    private static final class LocalMessageApi implements MessageApi {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path, final byte[] data) {
            if (LOCAL_NODE_ID.equals(nodeId) && client != null && client.isConnected()) {
                deliver(client.getContext(), path, data);
            }
            return new PendingResult<SendMessageResult>(new SendMessageResult() {
            });
        }

        private static void deliver(final Context context, final String path, final byte[] data) {
            Intent query = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
            List<ResolveInfo> found = context.getPackageManager().queryIntentServices(query, 0);
            final List<String> services = new ArrayList<>();
            if (found != null) {
                for (ResolveInfo info : found) {
                    if (info.serviceInfo != null) {
                        services.add(info.serviceInfo.name);
                    }
                }
            }
            if (services.isEmpty()) {
                // Without intent filter matching, every declared service that is a listener
                // service listens.
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
                    if (info.services != null) {
                        for (ServiceInfo service : info.services) {
                            try {
                                if (WearableListenerService.class.isAssignableFrom(Class.forName(service.name, false, Wearable.class.getClassLoader()))) {
                                    services.add(service.name);
                                }
                            } catch (ClassNotFoundException ignored) {
                            }
                        }
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            final MessageEvent event = new MessageEvent() {
                @Override
                public String getPath() {
                    return path;
                }

                @Override
                public byte[] getData() {
                    return data;
                }

                @Override
                public String getSourceNodeId() {
                    return LOCAL_NODE_ID;
                }
            };
            new Handler(Looper.getMainLooper()).post(() -> {
                for (String name : services) {
                    WearableListenerService.deliver(context.getApplicationContext(), name, event);
                }
            });
        }
    }
}
