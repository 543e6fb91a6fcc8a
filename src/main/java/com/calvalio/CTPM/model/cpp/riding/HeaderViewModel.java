/*
 * Holds the title, subtitle, branch code, color and route shown in the riding header. The Bundle
 * constructor builds a placeholder from a route stored under "service", if one is present.
 */
package com.calvalio.CTPM.model.cpp.riding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;

public class HeaderViewModel {
    public String title;
    public String subtitle;
    public String branchCode;
    public int color;
    public NearbyRoute route;

    public HeaderViewModel(String title, String subtitle, String branchCode, int color, NearbyRoute route) {
        this.title = title;
        this.subtitle = subtitle;
        this.branchCode = branchCode;
        this.color = color;
        this.route = route;
    }

    public HeaderViewModel(Bundle extras, Context context) {
        if (extras != null && extras.containsKey("service")) {
            this.route = (NearbyRoute) extras.getSerializable("service");
        }
        // With a route, color comes from it and branchCode from its current direction when one
        // exists, and title is left null. Without a route, a blank title and the app's primary
        // color fill in.
        if (this.route != null) {
            this.color = route.getColor();
            if(route.getCurrentDirection() != null) {
                this.branchCode = route.getCurrentDirection().getBranchCode();
            }
        } else {
            this.title = " ";
            this.color = ContextCompat.getColor(context, R.color.primary);
        }
    }
}
