/*
 * Fills the view fields of a DirectionAdapter.ViewHolder from one inflated row, and later clears
 * them again. The constructor looks up each of the fourteen views by id inside the row and assigns
 * it to the matching holder field. unbind nulls those same fields and then drops its reference to
 * the holder, so one binding object can be unbound exactly once.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RealTimeSymbol;

public class DirectionAdapter$ViewHolder_ViewBinding<T extends DirectionAdapter.ViewHolder> implements Unbinder {
    protected T target;

    /**
     * Each lookup searches source's view hierarchy for the id and casts the result to the given
     * class. findRequiredViewAsType throws when the view is missing or has another type, and puts
     * the quoted field description in the message. A row layout that lacks any of these ids
     * therefore fails here, while the holder is built, rather than when the field is first used.
     */
    public DirectionAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.arrow = Utils.findRequiredViewAsType(source, R.id.route_direction_img, "field 'arrow'", ImageView.class);
        target.routeName = Utils.findRequiredViewAsType(source, R.id.route_name, "field 'routeName'", TextView.class);
        target.stopName = Utils.findRequiredViewAsType(source, R.id.route_stop_name, "field 'stopName'", TextView.class);
        target.noService = Utils.findRequiredViewAsType(source, R.id.route_no_service, "field 'noService'", ImageView.class);
        target.min = Utils.findRequiredViewAsType(source, R.id.route_time_min, "field 'min'", TextView.class);
        target.minutes = Utils.findRequiredViewAsType(source, R.id.route_minutes, "field 'minutes'", TextView.class);
        target.nextDeparture = Utils.findRequiredViewAsType(source, R.id.route_time, "field 'nextDeparture'", TextView.class);
        target.followingDeparture = Utils.findRequiredViewAsType(source, R.id.route_time_2, "field 'followingDeparture'", TextView.class);
        target.thirdDeparture = Utils.findRequiredViewAsType(source, R.id.route_time_3, "field 'thirdDeparture'", TextView.class);
        target.nextRealTime = Utils.findRequiredViewAsType(source, R.id.route_realtime_symbol, "field 'nextRealTime'", RealTimeSymbol.class);
        target.followingRTImage = Utils.findRequiredViewAsType(source, R.id.route_realtime_symbol_2, "field 'followingRTImage'", RealTimeSymbol.class);
        target.thirdRTImage = Utils.findRequiredViewAsType(source, R.id.route_realtime_symbol_3, "field 'thirdRTImage'", RealTimeSymbol.class);
        target.minuteHolder = Utils.findRequiredViewAsType(source, R.id.minute_container_layout, "field 'minuteHolder'", RelativeLayout.class);
        target.routeDown = Utils.findRequiredViewAsType(source, R.id.route_alert_down, "field 'routeDown'", ImageView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second call finds target already null and throws, so whoever owns this binding must
        // unbind it exactly once.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.arrow = null;
        target.routeName = null;
        target.stopName = null;
        target.noService = null;
        target.min = null;
        target.minutes = null;
        target.nextDeparture = null;
        target.followingDeparture = null;
        target.thirdDeparture = null;
        target.nextRealTime = null;
        target.followingRTImage = null;
        target.thirdRTImage = null;
        target.minuteHolder = null;
        target.routeDown = null;

        // Clearing target as the last step is what lets the null check above catch a repeated
        // unbind.
        this.target = null;
    }
}
