package com.calvalio.CTPM.model.stats;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Partner apps whose presence on the device is reported with the user properties.
 */
public enum InstalledApp {
    UBER("uber", "com.ubercab"),
    CAR2GO("car2go", "com.car2go");

    /**
     * name is what the stats report, packageName what the package manager is asked for.
     */
    private final String name;
    private final String packageName;

    InstalledApp(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    /**
     * The name reported in the stats.
     */
    public String getName() {
        return name;
    }

    /**
     * True only when the package manager knows the package; a null context reports the app as
     * absent rather than failing.
     */
    public boolean isInstalled(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
