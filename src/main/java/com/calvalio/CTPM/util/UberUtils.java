package com.calvalio.CTPM.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;

/**
 * Hands ride requests over to the Uber app, or to Uber's mobile site when the app is missing.
 */
public class UberUtils {
    private static final String UBER_PACKAGE = "com.ubercab";
    private static final String APP_LINK = "uber://";
    private static final String WEB_LINK = "https://m.uber.com/ul/";

    public static boolean isUberInstalled(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed.
            context.getPackageManager().getPackageInfo(UBER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens a ride request for the product from pickup to dropoff. A null pickup means the
     * rider's current location, and a null dropoff leaves the destination to the rider. The
     * product is chosen by its id; its name is only what the rider saw.
     */
    public static void openUber(TransitActivity activity, String productId, String productName, Placemark pickup, Placemark dropoff) {
        openRide(activity, productId, pickup, dropoff);
    }

    /**
     * Requests the ride of a planned trip whose first leg is the ride, from the trip's start to
     * its end.
     */
    public static void requestUberRide(Activity activity, TripPlan tripPlan) {
        // A plan without legs opens nothing.
        if (tripPlan == null || tripPlan.legs == null || tripPlan.legs.length == 0) {
            return;
        }
        Leg leg = tripPlan.legs[0];
        String productId = null;
        // productId stays null unless the first leg is a NearbyUber with a current direction. The
        // link then has no product_id and Uber picks the product.
        if (leg.service instanceof NearbyUber && ((NearbyUber) leg.service).getCurrentDirection() != null) {
            productId = ((NearbyUber) leg.service).getCurrentDirection().getProductId();
        }
        // The leg's own ends are preferred and the trip's used otherwise. If both are null, the
        // pickup becomes my_location and no dropoff is sent.
        Placemark pickup = leg.start != null ? leg.start : tripPlan.start;
        Placemark dropoff = leg.end != null ? leg.end : tripPlan.end;
        openRide(activity, productId, pickup, dropoff);
    }

    /**
     * Offers to request the ride, which only makes sense when leaving now, and, unless they are
     * already shown, the other ride options. The listener gets the ids request_uber_button and
     * show_more_uber.
     */
    public static void showUberActions(Activity activity, boolean showingMore, boolean departNow, String productName,
                                       DialogInterface.OnClickListener listener) {
        com.cocosw.bottomsheet.BottomSheet.Builder builder = new com.cocosw.bottomsheet.BottomSheet.Builder(activity)
                .title(productName);
        if (departNow) {
            // The label depends on whether the app is installed, since without it the request goes
            // to the web.
            String requestText = isUberInstalled(activity)
                    ? activity.getString(R.string.request_uber, productName)
                    : activity.getString(R.string.get_a_free_ride);
            builder.sheet(R.id.request_uber_button, requestText);
        }
        if (!showingMore) {
            builder.sheet(R.id.show_more_uber, activity.getString(R.string.see_more));
        }
        builder.listener(listener).show();
    }

    private static void openRide(Activity activity, String productId, Placemark pickup, Placemark dropoff) {
        Uri.Builder uri = Uri.parse(isUberInstalled(activity) ? APP_LINK : WEB_LINK).buildUpon()
                .appendQueryParameter("action", "setPickup");
        if (productId != null) {
            uri.appendQueryParameter("product_id", productId);
        }
        appendPlace(uri, "pickup", pickup);
        appendPlace(uri, "dropoff", dropoff);

        Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
        // Uber opens in a task of its own rather than on this app's back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // The web link normally resolves to a browser. The catch covers a device with neither
            // app nor browser, which then just does nothing.
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Nothing on the device opens the link.
        }
    }

    private static void appendPlace(Uri.Builder uri, String key, Placemark place) {
        if (place == null) {
            // Only the pickup has a default, the rider's location.
            if ("pickup".equals(key)) {
                uri.appendQueryParameter(key, "my_location");
            }
            return;
        }
        // The raw double is written, e.g. 45.501 becomes "45.501".
        uri.appendQueryParameter(key + "[latitude]", String.valueOf(place.getLatitude()));
        uri.appendQueryParameter(key + "[longitude]", String.valueOf(place.getLongitude()));
        String name = place.getTitle();
        // The nickname and address are optional, and only non-empty values are sent.
        if (!NumberFormatUtils.isEmpty(name)) {
            uri.appendQueryParameter(key + "[nickname]", name);
        }
        if (!NumberFormatUtils.isEmpty(place.getAddress())) {
            uri.appendQueryParameter(key + "[formatted_address]", place.getAddress());
        }
    }
}
