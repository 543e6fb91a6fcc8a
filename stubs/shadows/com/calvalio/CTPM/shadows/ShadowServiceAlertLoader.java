/*
 * Stand-in for the native transit engine (libtransitBgtfs), which cannot run on this machine.
 * Robolectric shadow answering the native methods of loader.ServiceAlertLoader: a route's
 * alerts from the sample network, and the alert subscriptions, kept while the app runs.
 */
package com.calvalio.CTPM.shadows;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.ServiceAlert;
import com.calvalio.CTPM.shadows.TransitNetwork.Route;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(ServiceAlertLoader.class)
public class ShadowServiceAlertLoader {
    /** The hours commute-hours subscribers hear about alerts. */
    static final String COMMUTE_HOURS = "6:00 - 9:30, 15:30 - 19:00";

    private static Route route(long routeRef) {
        TransitEngine e = TransitEngine.get();
        EngineObjects.RouteHandle h = e.handle(routeRef, EngineObjects.RouteHandle.class);
        return h != null ? h.at.route : null;
    }

    @Implementation
    protected ServiceAlert[] getAlerts(long routeRef) {
        Route r = route(routeRef);
        if (r == null) return new ServiceAlert[0];
        List<TransitNetwork.Alert> alerts = TransitEngine.get().alertsFor(r.id);
        ServiceAlert[] out = new ServiceAlert[alerts.size()];
        for (int i = 0; i < out.length; i++) out[i] = EngineObjects.alert(alerts.get(i));
        return out;
    }

    @Implementation
    protected long getAlertsSyncAt() {
        TransitEngine e = TransitEngine.get();
        return e.alertsSyncedAt > 0 ? e.alertsSyncedAt : e.now();
    }

    @Implementation
    protected static int subscriptionTypeForRouteSubscribedForPush(long routeRef) {
        Route r = route(routeRef);
        TransitEngine e = TransitEngine.get();
        synchronized (e) {
            Integer type = r != null ? e.subscriptions.get(r.id) : null;
            return type != null ? type : 0;
        }
    }

    @Implementation
    protected static boolean subscribeRouteForPush(String deviceId, String deviceToken, long routeRef, int subscriptionType, TransitLib.SubscriptionListener listener) {
        TransitEngine e = TransitEngine.get();
        Route r = route(routeRef);
        boolean ok = r != null && deviceToken != null;
        if (ok) {
            synchronized (e) {
                if (subscriptionType == 0) e.subscriptions.remove(r.id);
                else e.subscriptions.put(r.id, subscriptionType);
            }
        } else {
            e.onMain(TransitLib::onSubscribeError);
        }
        if (listener != null) e.onMain(() -> listener.onSubscriptionChanged(subscriptionType, ok));
        return ok;
    }

    @Implementation
    protected static boolean unsubscribeRouteForPush(long routeRef, TransitLib.SubscriptionListener listener) {
        TransitEngine e = TransitEngine.get();
        Route r = route(routeRef);
        boolean ok = r != null;
        if (ok) {
            synchronized (e) {
                e.subscriptions.remove(r.id);
            }
        }
        if (listener != null) e.onMain(() -> listener.onSubscriptionChanged(0, ok));
        return ok;
    }

    @Implementation
    protected static String getCurrentSelectedHours() {
        return COMMUTE_HOURS;
    }

    @Implementation
    protected static void updateAlerts(long routeRef, ServiceAlertLoader.AlertListener listener, boolean force) {
        // The alerts are local data: a refresh only marks them synced now.
        TransitEngine e = TransitEngine.get();
        e.alertsSyncedAt = e.now();
        if (listener != null) e.onMain(listener::onAlertUpdated);
    }

    @Implementation
    protected static int getColorForSeverity(int severity) {
        return EngineObjects.severityColor(severity);
    }

    @Implementation
    protected static void transitionServiceAlerts(String fromValue, String toValue, int duration) {
        // The stand-in keeps no push subscriptions to move; the transition banner can go.
        TransitEngine.get().onMain(() -> TransitLib.showServiceAlertPrompt(false));
    }

    @Implementation
    protected static void markGlobalAlertsAsRead() {
        TransitEngine.get().globalAlertsRead = true;
        ShadowTransitLib.updateBanners();
    }
}
