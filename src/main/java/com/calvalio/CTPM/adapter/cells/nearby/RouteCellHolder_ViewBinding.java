/*
 * Extends the shared service-cell binding with RouteCellHolder's action buttons, route images,
 * labels, alert indicator and tooltip. The superclass constructor runs first and binds the common
 * views. Each route-specific id is then looked up as required, so a route layout must contain all
 * eleven.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class RouteCellHolder_ViewBinding<T extends RouteCellHolder> extends NearbyServiceCellHolder_ViewBinding<T> {

   public RouteCellHolder_ViewBinding(T target, View view) {
      super(target, view);

      // Each lookup names its field and expected class, so a missing id or wrong view type reports
      // which field failed.
      target.routeAlertButton = Utils.findRequiredViewAsType(view, R.id.route_alert_button, "field 'routeAlertButton'", ImageButton.class);
      target.routeMapButton = Utils.findRequiredViewAsType(view, R.id.route_map_button, "field 'routeMapButton'", ImageButton.class);
      target.routeFavButton = Utils.findRequiredViewAsType(view, R.id.route_fav_button, "field 'routeFavButton'", ImageButton.class);
      target.routeScheduleButton = Utils.findRequiredViewAsType(view, R.id.route_schedule_button, "field 'routeScheduleButton'", ImageButton.class);
      target.routeGoButton = Utils.findRequiredViewAsType(view, R.id.route_go_button, "field 'routeGoButton'", ImageButton.class);

      target.imageLeft = Utils.findRequiredViewAsType(view, R.id.route_image_left, "field 'imageLeft'", ImageView.class);
      target.shortName = Utils.findRequiredViewAsType(view, R.id.route_number, "field 'shortName'", TextView.class);
      target.imageRight = Utils.findRequiredViewAsType(view, R.id.route_image_right, "field 'imageRight'", ImageView.class);
      target.branch = Utils.findRequiredViewAsType(view, R.id.route_branch, "field 'branch'", TextView.class);
      target.severeAlert = Utils.findRequiredViewAsType(view, R.id.severe_alert, "field 'severeAlert'", ImageView.class);
      target.tooltip = Utils.findRequiredViewAsType(view, R.id.tooltip, "field 'tooltip'", TextView.class);
   }

   @Override public void unbind() {
      // The target is captured before super.unbind, which sets this.target to null and throws on a
      // second call. The route fields are then cleared through the local copy.
      RouteCellHolder target = (RouteCellHolder) this.target;

      super.unbind();

      target.routeAlertButton = null;
      target.routeMapButton = null;
      target.routeFavButton = null;
      target.routeScheduleButton = null;
      target.routeGoButton = null;

      target.imageLeft = null;
      target.shortName = null;
      target.imageRight = null;
      target.branch = null;
      target.severeAlert = null;
      target.tooltip = null;
   }
}
