/*
 * Holder for a nearby route cell. It extends the shared service holder with action buttons, name
 * labels, an alert indicator and a tooltip. The constructor creates a NearbyRoutePresenter and
 * registers it as the cell delegate. It then styles the views and finally has the presenter attach
 * its button listeners.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.ui.PageFadeTransformer;
import com.calvalio.CTPM.ui.drawables.PathHighlightDrawable;
import com.calvalio.CTPM.ui.drawables.TextBadgeDrawable;
import com.calvalio.CTPM.util.FontUtility;

public class RouteCellHolder extends NearbyServiceCellHolder<NearbyRoute> {
   @BindView(R.id.route_alert_button) public ImageButton routeAlertButton;
   @BindView(R.id.route_map_button) public ImageButton routeMapButton;
   @BindView(R.id.route_fav_button) public ImageButton routeFavButton;
   @BindView(R.id.route_schedule_button) public ImageButton routeScheduleButton;
   @BindView(R.id.route_go_button) public ImageButton routeGoButton;

   @BindView(R.id.route_image_left) public ImageView imageLeft;
   @BindView(R.id.route_number) public TextView shortName;
   @BindView(R.id.route_image_right) public ImageView imageRight;
   @BindView(R.id.route_branch) public TextView branch;
   @BindView(R.id.severe_alert) public ImageView severeAlert;
   @BindView(R.id.tooltip) public TextView tooltip;

   public NearbyRoutePresenter routeActions;

   public RouteCellHolder(View itemView) {
      super(itemView);

      // The presenter receives this holder and is stored twice: as routeActions for typed access
      // and as the inherited cellDelegate.
      routeActions = new NearbyRoutePresenter(this);
      this.cellDelegate = routeActions;

      shortName.setTypeface(FontUtility.getTypeface(itemView.getContext()));
      branch.setTypeface(FontUtility.getTypeface(itemView.getContext()));

      // The tooltip background and the alert badge drawable are created once per holder, not per
      // item.
      PathHighlightDrawable background = new PathHighlightDrawable(super.getContext());
      ViewCompat.setBackground(tooltip, background);

      TextBadgeDrawable alertBadge = new TextBadgeDrawable(super.getContext(), R.drawable.route_action_live);
      routeAlertButton.setImageDrawable(alertBadge);

      // The fade transformer is given the row that holds the route number label.
      pager.setPageTransformer(false, new PageFadeTransformer(((View) shortName.getParent())));
      // Runs last, so the presenter can reach every bound field and both drawables when it
      // attaches listeners.
      routeActions.setupButtonListeners();
   }
}
