/*
 * Evaluates one map-layer display condition, built from an identifier and a pipe-separated
 * argument string, against the device, app version, network, sign-in state and two locations.
 * validate dispatches on the identifier to a private check, and each check records whether its
 * result can change. Checks on the OS, transit library or app version mark the result static, so
 * later validate calls return the cached valid flag without checking again. The version checks
 * share isVersionInRange, which compares three-part numbers through the inner Version class.
 */
package com.calvalio.CTPM.model.cpp;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;

@Data
public class MapLayerCondition implements Serializable {
    private static final long serialVersionUID = 3802939794561733805L;
    private String conditionId;
    List<String> args = new ArrayList<String>();
    boolean passthrough;
    boolean valid = false;
    boolean staticCondition = false;

    public MapLayerCondition() {

    }

    /**
     * A null args string leaves the list empty; otherwise "android|5.0|*" yields three entries,
     * and the pipe is escaped because split takes a regex in which a bare pipe means alternation.
     */
    public MapLayerCondition(String conditionId, String args, boolean passthrough) {
        this.conditionId = conditionId;
        this.passthrough = passthrough;
        if (args != null) {
            Collections.addAll(this.args, args.split("\\|"));
        }
    }

    /**
     * Returns the cached result once a static check has run. An unknown identifier yields true
     * when passthrough is set; otherwise it yields the stored valid flag, which is false unless a
     * setter or an earlier check changed it.
     */
    public boolean validate(Context context, LatLng source, LatLng destination, SharingLayer sharingLayer, MapLayer mapLayer) {
        if (staticCondition) {
            return valid;
        }
        else if ("operating-system".equalsIgnoreCase(conditionId)) {
            valid = matchesOsVersion();
        }
        else if ("app-installed".equalsIgnoreCase(conditionId)) {
            valid = isAppInstalled(context);
        }
        else if ("signed-in".equalsIgnoreCase(conditionId)) {
            valid = isSignedIn(sharingLayer, mapLayer);
        }
        else if ("transit-lib-version".equalsIgnoreCase(conditionId)) {
            valid = matchesTransitLibVersion(context);
        }
        else if ("transit-app-version".equalsIgnoreCase(conditionId)) {
            valid = matchesTransitAppVersion();
        }
        else if ("near-location".equalsIgnoreCase(conditionId)) {
            valid = isNearLocation(source, destination);
        }
        else if ("online".equalsIgnoreCase(conditionId)) {
            valid = isOnline(context);
        }
        else if (passthrough) {
            return true;
        }
        return valid;
    }

    private boolean matchesOsVersion() {
        this.staticCondition = true;
        // The word android may sit at any position, but the bounds are always read from indexes 1
        // and 2, so "android|5|*" checks from 5.0.0 upward with no upper bound.
        if (!args.contains("android")) {
            return false;
        }
        String minVersion = args.size() > 1 ? args.get(1) : null;
        String maxVersion = args.size() > 2 ? args.get(2) : null;
        return isVersionInRange(Build.VERSION.RELEASE, minVersion, maxVersion);
    }

    private boolean isAppInstalled(Context context) {
        this.staticCondition = false;
        final PackageManager pm = context.getPackageManager();
        for (String packageName : args) {
            try {
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                // not installed, try the next package
            }
        }
        return false;
    }

    private boolean isSignedIn(SharingLayer sharingLayer, MapLayer mapLayer) {
        this.staticCondition = false;
        // Any first arg other than true, including no args at all, means the user is expected to
        // be signed out; without a sharing layer the user counts as signed out.
        boolean booleanShouldBeSignedIn = args.size() > 0 && "true".equalsIgnoreCase(args.get(0));
        if (sharingLayer != null) {
            return booleanShouldBeSignedIn == sharingLayer.isSignedIn(mapLayer);
        }
        else {
            return !booleanShouldBeSignedIn;
        }
    }

    private boolean isNearLocation(LatLng source, LatLng destination) {
        this.staticCondition = false;
        if (source == null || destination == null) {
            return false;
        }
        // Requires a numeric first arg, which is the limit; the distance must be strictly below
        // it, in the unit DistanceUtils returns.
        double distance = Double.parseDouble(args.get(0));
        return DistanceUtils.distanceBetween(source, destination) < distance;
    }

    private boolean matchesTransitLibVersion(Context context) {
        this.staticCondition = true;
        String minVersion = args.size() > 0 ? args.get(0) : null;
        String maxVersion = args.size() > 1 ? args.get(1) : null;
        return isVersionInRange(Integer.toString(TransitLib.getInstance(context).getTransitLibVersion()), minVersion, maxVersion);
    }

    private boolean matchesTransitAppVersion() {
        this.staticCondition = true;
        String minVersion = args.size() > 0 ? args.get(0) : null;
        String maxVersion = args.size() > 1 ? args.get(1) : null;
        // The app version is a fixed literal, so this check gives the same result on every call.
        return isVersionInRange("4.1.4", minVersion, maxVersion);
    }

    private boolean isOnline(Context context) {
        this.staticCondition = false;
        // Only a first arg of false, in any case, expects the device to be offline; no args or any
        // other value expects it to be online.
        boolean expectedOnline = args.size() > 0 ? "false".equalsIgnoreCase(args.get(0)) ? false : "true".equalsIgnoreCase(args.get(0)) ? true : true : true;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
                return !expectedOnline;
            }
            return expectedOnline;
        }
        // connectivity state unknown: treat the condition as met
        return true;
    }

    private boolean isVersionInRange(String currentVersionStr, String minVersionStr, String maxVersionStr) {
        // Strips everything but digits and dots, so "8.1.0-beta" becomes "8.1.0" before parsing.
        currentVersionStr = currentVersionStr.replaceAll("[^\\.0-9]", "");
        Version minBoundary = new Version(0, 0, 0);// <= currentVersion
        Version maxBoundary = new Version(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);// >= currentVersion
        Version currentVersion = new Version(currentVersionStr);

        // A null, empty or "*" bound leaves that side open. Both bounds are inclusive, so current
        // 4.1.4 with min 4.0 and max 4.1.4 passes.
        if (!NumberFormatUtils.isEmpty(minVersionStr) && !"*".equals(minVersionStr)) {
            minBoundary = new Version(minVersionStr);
        }
        if (!NumberFormatUtils.isEmpty(maxVersionStr) && !"*".equals(maxVersionStr)) {
            maxBoundary = new Version(maxVersionStr);
        }

        return !(currentVersion.isLowerThan(minBoundary) || maxBoundary.isLowerThan(currentVersion));
    }

    private class Version {
        int major;
        int minor;
        int patch;

        public Version(String version) {
            // Missing parts stay 0, so "10" parses as 10.0.0; any parts after the third are
            // ignored.
            List<String> numbers = Arrays.asList(version.split("\\."));
            if (numbers.size() > 0) {
                major = Integer.parseInt(numbers.get(0));
            }
            if (numbers.size() > 1) {
                minor = Integer.parseInt(numbers.get(1));
            }
            if (numbers.size() > 2) {
                patch = Integer.parseInt(numbers.get(2));
            }
        }

        public Version(int major, int minor, int patch) {
            this.major = major;
            this.minor = minor;
            this.patch = patch;
        }

        /**
         * Compares major, then minor, then patch; equal versions are not lower, which keeps the
         * range bounds inclusive.
         */
        public boolean isLowerThan(Version v2) {
            return this.major < v2.major || (this.major == v2.major
                    && (this.minor < v2.minor || (this.minor == v2.minor && this.patch < v2.patch)));
        }

        @Override
        public String toString() {
            return major+"."+minor+"."+patch;
        }
    }
}
