/*
 * Wires an itinerary screen's views to its fields and listeners using Butter Knife helpers, then
 * undoes that wiring on unbind. The constructor looks up each required view by id, casts it into
 * the target's field, and attaches listeners that pass taps on the dismiss button, and taps and
 * long presses on stop rows, to the target. The two views that carry listeners are kept in fields
 * so that unbind can detach their listeners after the target's fields are cleared.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.HybridListView;

public class ItineraryScreen_ViewBinding<T extends ItineraryScreen> extends BaseItinerariesScreen_ViewBinding<T> {
  private View warningDismissView;
  private View stopListView;

  public ItineraryScreen_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    view = Utils.findRequiredView(source, R.id.vehicle_warning, "field 'warning'");
    target.warning = Utils.castView(view, R.id.vehicle_warning, "field 'warning'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.vehicle_warning_details, "field 'warningDetails'");
    target.warningDetails = Utils.castView(view, R.id.vehicle_warning_details, "field 'warningDetails'", TextView.class);
    view = Utils.findRequiredView(source, R.id.vehicle_image, "field 'warningImage'");
    target.warningImage = Utils.castView(view, R.id.vehicle_image, "field 'warningImage'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.warning_dismiss, "field 'warningDismiss' and method 'onDismissClick'");
    target.warningDismiss = Utils.castView(view, R.id.warning_dismiss, "field 'warningDismiss'", ImageButton.class);
    warningDismissView = view;
    // Debouncing drops a click that arrives right after one already handled, so a quick double tap
    // dismisses only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onDismissClick(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.stop_list, "field 'listView', method 'onStopClick', and method 'onStopLongClick'");
    target.listView = Utils.castView(view, R.id.stop_list, "field 'listView'", HybridListView.class);
    stopListView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
        target.onStopClick(parent, position);
      }
    });
    ((AdapterView<?>) view).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
        // Returning the target's result tells the list whether the long press was consumed; true
        // stops a normal click from also firing for that press.
        return target.onStopLongClick(parent, position);
      }
    });
  }

  @Override
  public void unbind() {
    // Read before the base unbind runs, so the subclass's fields can still be cleared through this
    // local.
    T target = this.target;
    super.unbind();

    target.warning = null;
    target.warningDetails = null;
    target.warningImage = null;
    target.warningDismiss = null;
    target.listView = null;

    // Detaching the listeners drops the anonymous classes that hold the screen, so these views no
    // longer keep it reachable.
    warningDismissView.setOnClickListener(null);
    warningDismissView = null;
    ((AdapterView<?>) stopListView).setOnItemClickListener(null);
    ((AdapterView<?>) stopListView).setOnItemLongClickListener(null);
    stopListView = null;
  }
}
