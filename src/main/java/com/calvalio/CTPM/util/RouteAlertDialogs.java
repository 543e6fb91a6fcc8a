package com.calvalio.CTPM.util;

import android.content.Context;
import android.content.DialogInterface;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;

/**
 * Sheets that subscribe one route to service alert notifications. The sibling of
 * ServiceAlertDialogs, which does the same for all routes at once.
 */
public class RouteAlertDialogs {

    /**
     * Shows the menu as a bottom sheet under the title. "All the time" and "commute hours"
     * subscribe the route with that frequency; any other item unsubscribes a subscribed route. The listener, which
     * may be null, hears the outcome.
     */
    public static void showSubscriptionDialog(final Context context, final NearbyRoute route,
                                              final TransitLib.SubscriptionListener listener,
                                              int titleRes, int menuRes) {
        // The ids of the items in menuRes must be R.id.subscribe_all_time and
        // R.id.subscribe_commutes for the subscribe branches to be reached. Every other id falls
        // through to default.
        new com.cocosw.bottomsheet.BottomSheet.Builder(context, R.style.BottomSheet_StyleDialog).title(titleRes)
                .sheet(menuRes).listener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the id of the tapped menu item, not its position in the sheet.
                        switch (which) {
                            case R.id.subscribe_all_time:
                                subscribe(context, route, NearbyRoute.AlertSubscriptionType.ALL_TIME, listener);
                                break;
                            case R.id.subscribe_commutes:
                                subscribe(context, route, NearbyRoute.AlertSubscriptionType.COMMUTE_HOURS, listener);
                                break;
                            default:
                                // Declining leaves an unsubscribed route as it is.
                                if (ServiceAlertLoader.getSubscriptionType(route) != NearbyRoute.AlertSubscriptionType.NEVER) {
                                    // Unsubscribing needs no push token, so it is called directly
                                    // rather than through subscribe.
                                    ServiceAlertLoader.unsubscribeFromPush(route, listener);
                                }
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Same sheet as showSubscriptionDialog.
     */
    public static void show(Context context, NearbyRoute route, TransitLib.SubscriptionListener listener,
                            int titleRes, int menuRes) {
        // Delegates without change, so both entry points show the same sheet and behave the same.
        showSubscriptionDialog(context, route, listener, titleRes, menuRes);
    }

    /**
     * Subscribing needs the push token; without Play services no token comes and nothing is sent.
     */
    private static void subscribe(Context context, final NearbyRoute route,
                                  final NearbyRoute.AlertSubscriptionType type,
                                  final TransitLib.SubscriptionListener listener) {
        // The callback only runs once a token arrives. When none comes, the listener is never
        // called for this tap.
        AlertPackageResolver.requestPushToken(context, new AlertPackageResolver.PickerCallback() {
            @Override
            public void onTokenReceived(String token) {
                // The device's OpenUDID id and the fresh token are sent together with the route
                // and the frequency chosen in the sheet.
                ServiceAlertLoader.subscribeToPush(org.OpenUDID.OpenUDID_manager.getOpenUDID(), token, route, type, listener);
            }
        });
    }
}
