/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.NotificationLoader: the departure
 * alarms still to come and the alert subscriptions kept by the engine, and test notifications.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.NotificationLoader;
import com.calvalio.CTPM.model.cpp.LocalNotification;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Notification;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Implements(NotificationLoader.class)
public class ShadowNotificationLoader {

    @Implementation
    protected Notification[] getNotifications() {
        TransitEngine e = TransitEngine.get();
        List<Notification> out = new ArrayList<>();
        List<Integer> alarms = new ArrayList<>();
        synchronized (e) {
            // An alarm switched off stays listed, to be switched on again; a dismissed or past one goes.
            for (TransitEngine.AlarmRec a : e.alarms.values()) if (!a.dismissed && a.departure > e.now()) alarms.add(a.id);
            for (Map.Entry<Integer, Integer> s : e.subscriptions.entrySet()) {
                Route r = e.net.routes.get(s.getKey());
                if (r != null) out.add(new Notification(EngineObjects.route(r), -1, s.getValue()));
            }
        }
        for (int id : alarms) {
            NearbyRoute route = ShadowScheduleAlarm.getRouteForAlarm(id);
            if (route != null) out.add(new Notification(route, id, -1));
        }
        return out.toArray(new Notification[0]);
    }

    @Implementation
    protected static void testNotifications(String testingGroup, String testingKey) {
        LocalNotification n = new LocalNotification("Test notification",
                "Notifications work (" + testingGroup + " / " + testingKey + ").", "chime.caf", null, null, false, true);
        TransitEngine.get().onMain(() -> TransitLib.sendNotification(n));
    }
}
