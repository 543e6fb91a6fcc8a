/*
 * Takes the user through moving to service alerts in three steps: a confirmation dialog, a bottom
 * sheet of subscription choices, and a push token request. The token, the app's package name and
 * the chosen frequency are then passed to ServiceAlertLoader. Each step starts only from the
 * previous step's click handler, so cancelling a step ends the flow.
 */
package com.calvalio.CTPM.util;

import android.content.DialogInterface;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.loader.ServiceAlertLoader;

public class ServiceAlertDialogs {
    public static void showServiceAlertsDialog(final TransitActivity activity) {
        // Shared no-op listener, so Cancel only closes the dialog.
        final DialogInterface.OnClickListener emptyClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // nothing
            }
        };
        DialogBuilders.createAlertBuilder(activity, R.style.DialogStyle)
                .setTitle(R.string.service_alerts).setMessage(R.string.service_alerts_transition_message)
                .setNegativeButton(R.string.cancel, emptyClick)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // From here the sheet always opens in its update form.
                        showSubscribeSheet(activity, true);
                    }
                }).setCancelable(true).show();
    }

    private static void showSubscribeSheet(final TransitActivity activity, boolean isUpdate) {
        final int[] subSheets = new int[] { R.menu.alert_subscribe, R.menu.alert_update };
        // isUpdate picks the second menu; false would give the plain subscribe menu.
        final int subMenu = isUpdate ? subSheets[1] : subSheets[0];
        new com.cocosw.bottomsheet.BottomSheet.Builder(activity).title(R.string.receive_notifications_for_reports)
                .sheet(subMenu).listener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The all-time item maps to frequency 0 and the commutes item to 1; any
                        // other item does nothing.
                        switch (which) {
                        case R.id.subscribe_all_time:
                            subscribeServiceAlerts(activity, 0);
                            break;
                        case R.id.subscribe_commutes:
                            subscribeServiceAlerts(activity, 1);
                            break;
                        default:
                            break;
                        }
                    }
                }).show();
    }

    private static void subscribeServiceAlerts(final TransitActivity activity, final int frequency) {
        AlertPackageResolver.requestPushToken(activity,
                new AlertPackageResolver.PickerCallback() {

                    @Override
                    public void onTokenReceived(String token) {
                        // The token may be null if registration failed; it is passed on as is.
                        if (activity != null) {
                            ServiceAlertLoader.transitionServiceAlerts(activity.getPackageName(),
                                    token, frequency);
                        }
                    }
                });
    }
}
