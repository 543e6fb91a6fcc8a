/*
 * Renders the footer cell of the nearby list that toggles whether inactive lines are shown. The
 * adapter calls bind with the current expanded flag and whether any inactive lines exist, and bind
 * restyles the background and resets the button. A tap flips the local flag, swaps the button for
 * a loading indicator, posts the new flag on the default EventBus and disables the button. The
 * button stays disabled until the next bind re-enables it.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.StateEvents;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.ui.drawables.RouteBackgroundDrawable;
import com.calvalio.CTPM.util.StatsTracker;

import org.greenrobot.eventbus.EventBus;

public class InactiveCellHolder extends RecyclerView.ViewHolder {
   @BindView(R.id.show_inactive_button)
   protected Button inactiveButton;
   @BindView(R.id.loading_container)
   protected ImageView loadingContainer;
   /**
    * Read only when expanded, to choose between the hide label and the no-lines label.
    */
   private boolean hasInactiveLines;
   /**
    * The click listener flips this before the owner rebinds, and the next bind overwrites it with
    * the caller's value.
    */
   public boolean inactiveExpanded = false;
   private View itemView;
   private Context context;
   private NearbyService service;

   public InactiveCellHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
      this.itemView = itemView;
      this.context = itemView.getContext();
   }

   /**
    * All three fields must be set before the update calls read them. A null service selects the
    * fixed fallback colours.
    */
   public void bind(NearbyService service, boolean inactiveExpanded, boolean hasInactiveLines) {
      this.inactiveExpanded = inactiveExpanded;
      this.service = service;
      this.hasInactiveLines = hasInactiveLines;
      updateBackground();
      updateButtonState();
      setupClickListener();
   }

   private void updateBackground() {
      RouteBackgroundDrawable background = new RouteBackgroundDrawable(context);

      // With a service, both the background and the button text take the service's colours.
      // Without one, only the background changes, so the text colour keeps whatever a previous
      // bind of this recycled holder set.
      if (service != null) {
         background.setService(service);
         inactiveButton.setTextColor(service.getTextColor());
      } else {
         background.setColors(0xFF2E2E2E, 0x00000000, 0x80000000);
      }
      ViewCompat.setBackground(itemView, background);
   }

   private void updateButtonState() {
      // Undoes showLoading by hiding and stopping the spinner and bringing the button back. The
      // cast assumes the only drawable placed in loadingContainer is the ProgressDrawable that
      // showLoading installs.
      loadingContainer.setVisibility(View.GONE);
      if (loadingContainer.getDrawable() != null) {
         ((ProgressDrawable) loadingContainer.getDrawable()).stop();
      }
      inactiveButton.setVisibility(View.VISIBLE);

      // Example: inactiveExpanded=true with hasInactiveLines=false gives no_inactive_lines. When
      // collapsed, hasInactiveLines is ignored.
      if (!inactiveExpanded) {
         inactiveButton.setText(R.string.show_inactive_routes);
      } else if (hasInactiveLines) {
         loadingContainer.setVisibility(View.GONE);
         inactiveButton.setText(R.string.hide_inactive_lines);
      } else {
         loadingContainer.setVisibility(View.GONE);
         inactiveButton.setText(R.string.no_inactive_lines);
      }
      // Re-enables the button that the click listener disabled, so each tap allows one request per
      // bind.
      inactiveButton.setEnabled(true);
   }

   private void setupClickListener() {
      inactiveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The loader is shown first, then the flag is flipped, and both events carry the new
            // value. For example, a collapsed cell (false) posts FlagChanged(true) and a Bundle
            // with inactive=true.
            showLoading();
            inactiveExpanded = !inactiveExpanded;

            Bundle bundle = new Bundle();
            bundle.putBoolean("inactive", inactiveExpanded);

            EventBus.getDefault().post(new StateEvents.FlagChanged(inactiveExpanded));
            EventBus.getDefault().post(new BundleEvents.BundleReceived(bundle));
            StatsTracker.getInstance(context).trackEvent(R.string.stats_nearby, R.string.stats_nearby_load_inactive_routes);
            // Blocks repeated taps while the request is pending; only a later bind turns the
            // button back on.
            inactiveButton.setEnabled(false);
         }
      });
   }

   private void showLoading() {
      // On ICE_CREAM_SANDWICH and later, the spinner drawable is created once per holder, sized by
      // the progress_width dimension, and reused on later taps.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
         ProgressDrawable drawable = (ProgressDrawable) loadingContainer.getDrawable();
         if (drawable == null) {
            float lineWidth = context.getResources().getDimension(R.dimen.progress_width);
            drawable = new ProgressDrawable(0xFFFFFFFF, lineWidth);
            loadingContainer.setImageDrawable(drawable);
         }
         drawable.start();
         inactiveButton.setVisibility(View.GONE);
         loadingContainer.setVisibility(View.VISIBLE);
      } else {
         // Older platforms get no spinner; the button stays visible and shows a loading text
         // instead.
         inactiveButton.setVisibility(View.VISIBLE);
         inactiveButton.setText(context.getString(R.string.loading_lines));
      }
   }
}
