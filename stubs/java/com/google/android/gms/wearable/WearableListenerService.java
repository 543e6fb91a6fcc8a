// Stand-in for Google Play services Wearable: com.google.android.gms.wearable.WearableListenerService (not served by any registry).
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * A service told of wearable messages. Play services binds it through
 * {@link #BIND_LISTENER_INTENT_ACTION}; in the stand-in, {@link Wearable#MessageApi} makes one
 * instance of each declared listener service (attached to the app context, onCreate called once)
 * and hands it the messages.
 */
public abstract class WearableListenerService extends Service {
    public static final String BIND_LISTENER_INTENT_ACTION = "com.google.android.gms.wearable.BIND_LISTENER";

    private static final Map<String, WearableListenerService> RUNNING = new HashMap<>();

    public WearableListenerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    static void deliver(Context context, String className, MessageEvent event) {
        WearableListenerService service;
        synchronized (RUNNING) {
            service = RUNNING.get(className);
            // A new app context (as in a new test) gets a new instance.
            if (service == null || service.getBaseContext() != context) {
                try {
                    service = (WearableListenerService) Class.forName(className, true, WearableListenerService.class.getClassLoader()).getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException | ClassCastException e) {
                    return;
                }
                service.attachBaseContext(context);
                RUNNING.put(className, service);
                service.onCreate();
            }
        }
        service.onMessageReceived(event);
    }
}
