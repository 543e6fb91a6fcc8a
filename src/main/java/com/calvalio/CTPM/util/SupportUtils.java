/*
 * Gathers support material: it finds a Gmail send activity, builds a mailto intent for the support
 * address, and assembles a plain-text diagnostic report. buildDebugInfo does the real work, and
 * both public report methods call it, so the text is the same whether it is returned or written to
 * a file. The report combines TransitLib's own debug text, the active network type and the enabled
 * location providers. For a nearby screen it also lists the visible services with their upcoming
 * departures.
 */
package com.calvalio.CTPM.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Criteria;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.screen.RidingModeScreen;
import com.calvalio.CTPM.screen.RoutingScreen;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Locale;

public class SupportUtils {

    /**
     * Asks the package manager for every activity that can send a message/rfc822 intent. Returns
     * the first whose package name contains "android.gm", in the order the query lists them, or
     * null when activity is null or nothing matches.
     */
    public static ActivityInfo findGmailActivity(Activity activity) {
        if (activity != null) {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");

            PackageManager pm = activity.getPackageManager();
            List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);

            for (int i = 0; i < matches.size(); i++) {
                ResolveInfo info = matches.get(i);
                if (info.activityInfo.packageName.contains("android.gm")) {
                    return info.activityInfo;
                }
            }
        }
        return null;
    }

    /**
     * Returns null when context is null. Otherwise it returns a mailto intent whose subject is
     * built from the app name and the version name.
     */
    public static Intent createEmailIntent(String email, String action, Context context) {
        Intent emailIntent = null;
        if (context != null) {

            // tag the support address with the user's language
            String language = Locale.getDefault().getLanguage();
            // Keeps at most two letters of the language code, so a three-letter code is cut to its
            // first two.
            if(language.length() > 2){
                language = language.substring(0, 2);
            }
            // Adds the language as a plus tag after info, so "info@" becomes "info+fr@" for
            // French. An address without "info@" is left unchanged.
            email = email.replace("info@", "info+" + language +"@");

            emailIntent = new Intent(action, Uri.fromParts("mailto", email, null));

            String versionName = "4.1.4";
            String subject = context.getString(R.string.email_android_title, context.getString(R.string.app_name), versionName);
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        return emailIntent;
    }

    /**
     * Returns an empty string when mActivity is null. When screen is null, the screen section and
     * its trailing blank line are left out.
     */
    private static String buildDebugInfo(Activity mActivity, Fragment screen){
        StringBuilder builder = new StringBuilder();
        if (mActivity != null) {
            TransitLib lib = TransitLib.getInstance(mActivity);

            // TransitLib's debug text is appended as it is, with no separator before the
            // connection line.
            builder.append(lib.getDebugInfo());

            try {
                // Any exception while reading the network state becomes "unknown" so the report is
                // still built; a null active network is reported as none.
                ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    builder.append("Connection Type: ").append(ni.getTypeName());
                } else {
                    builder.append("Connection Type: none");
                }
            } catch (Exception e) {
                builder.append("Connection Type: unknown");
            }
            builder.append("\n");

            try {
                LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
                // Only enabled providers are listed, because the second argument is true. Each
                // name is followed by ", ", including the last one.
                List<String> providers = lm.getProviders(new Criteria(), true);
                builder.append("Location providers: ");
                if (providers.isEmpty()) {
                    builder.append("none");
                } else {
                    for(String provider : providers){
                        builder.append(provider + ", ");
                    }
                }
            } catch (Exception e) {
                builder.append("Location providers: unknown");
            }

            builder.append("\n\n");

            if (screen != null) {
                // Routing and riding screens are reported as the trip planner. Every other screen
                // counts as nearby, but only a NearbyScreen lists its services.
                if (screen instanceof RoutingScreen || screen instanceof RidingModeScreen) {
                    builder.append("In Trip planner\n");
                } else {
                    builder.append("In Nearby mode\n");
                    if (screen instanceof NearbyScreen) {
                        NearbyScreen nearbyFragment = (NearbyScreen) screen;
                        List<NearbyService> services = nearbyFragment.getVisibleServices();

                        StringBuilder stopsBuilder = new StringBuilder();

                        for (NearbyService service : services) {
                            if (service instanceof NearbyRoute) {
                                NearbyRoute route = (NearbyRoute) service;
                                stopsBuilder.append(route.getNavigationName()).append("\n");

                                for (RouteDirection direction : route.getDirections()) {
                                    // The route's current direction, compared by identity, is
                                    // marked with a leading "> ".
                                    if (route.getCurrentDirection() == direction) {
                                        stopsBuilder.append("> ");
                                    }
                                    stopsBuilder.append(direction.getHeadsign());
                                    if (direction.getStop() != null) {
                                        stopsBuilder.append(" @ ").append(direction.getStop().getName());
                                    }
                                    stopsBuilder.append(": ");
                                    // Empty departure slots are skipped, and a comma goes before
                                    // every index above zero. After each time, "*" marks
                                    // crowd-sourced and a double quote marks real time, and
                                    // crowd-sourced wins when both hold. For departures "3", ""
                                    // and "12", with the third in real time, this writes 3, 12".
                                    for (int i = 0; i < direction.getNextDepartures().size(); i++) {
                                        if (!NumberFormatUtils.isEmpty(direction.getNextDepartures().get(i))) {
                                            if (i > 0) {
                                                stopsBuilder.append(", ");
                                            }
                                            stopsBuilder.append(direction.getNextDepartures().get(i));
                                            if (direction.isCrowdSourced(i)) {
                                                stopsBuilder.append("*");
                                            } else if (direction.isRealTime(i)) {
                                                stopsBuilder.append("\"");
                                            }
                                        }
                                    }
                                    stopsBuilder.append("\n");
                                }
                                stopsBuilder.append("\n");
                            } else if (service instanceof NearbyUber) {
                                NearbyUber uber = (NearbyUber) service;
                                stopsBuilder.append("Uber").append("\n");

                                // Uber entries list each direction's headsign and minutes, always
                                // followed by a double quote, with the current direction marked by
                                // "> ".
                                for (RouteDirection direction : uber.getDirections()) {
                                    if (uber.getCurrentDirection() == direction) {
                                        stopsBuilder.append("> ");
                                    }
                                    stopsBuilder.append(direction.getHeadsign()).append(": ");
                                    stopsBuilder.append(direction.getMinutes());
                                    stopsBuilder.append("\"");
                                    stopsBuilder.append("\n");
                                }
                                stopsBuilder.append("\n");
                            }
                        }
                        builder.append(stopsBuilder.toString());
                    }
                }
                builder.append("\n");
            }
        }


        return builder.toString();
    }

    /**
     * Writes the report as UTF-8, replacing any file at filePath, and returns true only after the
     * flush and close succeed. Any exception is logged in debug builds, always sent to
     * Crashlytics, and yields false.
     */
    public static boolean writeDebugInfoToFile(String filePath, Activity mActivity, Fragment screen) {
        boolean successful = false;
        String data = buildDebugInfo(mActivity, screen);

        OutputStreamWriter outputWriter;
        try {
            FileOutputStream fOut = new FileOutputStream(filePath);
            outputWriter = new OutputStreamWriter(fOut,"UTF-8");
            outputWriter.write(data);
            outputWriter.flush();
            outputWriter.close();
            successful = true;
        } catch (Exception e) {
            if(TransitActivity.debugBuild){
                Log.e("Transit", e.getMessage(), e);
            }
            Crashlytics.logException(e);
        }

        return successful;
    }

    public static String getDebugInfo(Activity mActivity, Fragment screen){
        return buildDebugInfo(mActivity, screen);
    }
}
