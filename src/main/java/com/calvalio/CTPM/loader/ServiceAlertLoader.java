/*
 * Loads service alerts for a route through native calls, and records when alerts were last synced.
 * It also wraps static native calls for push subscriptions, alert refresh and alert display. Push
 * subscription types move to and from native code as enum ordinals, so the order of
 * NearbyRoute.AlertSubscriptionType must match the native integer codes.
 */
package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.ServiceAlert;

public class ServiceAlertLoader extends TransitLoader<ServiceAlert[]> {
  private NearbyRoute route;
  /**
   * Stays -1 until a fetch supplies a sync time.
   */
  private long lastSyncTime = -1;

  public long getLastSyncTime() {
    return lastSyncTime;
  }

  @Override
  public Object getData() {
    return fetchAlerts();
  }

  public ServiceAlertLoader(Context context, NearbyRoute route) {
    super(context);
    this.route = route;
  }

  public ServiceAlert[] fetchAlerts() {
    TransitLib.getInstance(getContext());
    ServiceAlert[] serviceAlerts = getAlerts(route.get_ref());
    if (serviceAlerts == null || serviceAlerts.length == 0) {
      // With no alerts, the native sync time is multiplied by 1000 to match the milliseconds of
      // Date.getTime. A value of 60 becomes 60000.
      lastSyncTime = getAlertsSyncAt() * 1000;
    } else if (serviceAlerts[0].getSyncedAt() != null) {
      lastSyncTime = serviceAlerts[0].getSyncedAt().getTime();
    }
    return serviceAlerts;
  }

  private native ServiceAlert[] getAlerts(long routeRef);

  private native long getAlertsSyncAt();

  public static NearbyRoute.AlertSubscriptionType getSubscriptionType(NearbyRoute route) {
    int subscriptionType = subscriptionTypeForRouteSubscribedForPush(route.get_ref());
    // The native value indexes the enum directly. A value outside the enum throws
    // ArrayIndexOutOfBoundsException.
    return NearbyRoute.AlertSubscriptionType.values()[subscriptionType];
  }

  private static native int subscriptionTypeForRouteSubscribedForPush(long routeRef);

  public static boolean subscribeToPush(String deviceId, String deviceToken, NearbyRoute route, final NearbyRoute.AlertSubscriptionType subscriptionType, TransitLib.SubscriptionListener listener) {
    // Sends the enum ordinal, the inverse of the lookup in getSubscriptionType.
    return subscribeRouteForPush(deviceId, deviceToken, route.get_ref(), subscriptionType.ordinal(), listener);
  }

  private static native boolean subscribeRouteForPush(String deviceId, String deviceToken, long routeRef, int subscriptionType, TransitLib.SubscriptionListener listener);

  public static boolean unsubscribeFromPush(NearbyRoute route, TransitLib.SubscriptionListener listener) {
    return unsubscribeRouteForPush(route.get_ref(), listener);
  }

  private static native boolean unsubscribeRouteForPush(long routeRef, TransitLib.SubscriptionListener listener);

  public static void refreshAlerts(NearbyRoute route, AlertListener listener, boolean force) {
    updateAlerts(route.get_ref(), listener, force);
  }

  public static native String getCurrentSelectedHours();

  private static native void updateAlerts(long routeRef, AlertListener listener, boolean force);

  public interface AlertListener {
    void onAlertUpdated();
  }

  public static native int getColorForSeverity(int severity);

  public static native void transitionServiceAlerts(String fromValue, String toValue, int duration);

  public static native void markGlobalAlertsAsRead();
}
