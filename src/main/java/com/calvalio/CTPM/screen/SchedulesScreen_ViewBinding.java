/*
 * Binds the schedule list and the toggle button on top of the base itineraries binding, and
 * forwards every touch on the toggle to onToggleSchedule, whose return value decides whether the
 * touch is consumed. unbind nulls both fields and removes the touch listener through the kept view
 * reference.
 */
package com.calvalio.CTPM.screen;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SchedulesScreen_ViewBinding<T extends SchedulesScreen> extends BaseItinerariesScreen_ViewBinding<T> {
  private View viewToggleSchedule;

  public SchedulesScreen_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    target.scheduleRecycler = Utils.findRequiredViewAsType(source, R.id.schedule_recycler, "field 'scheduleRecycler'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.toggle_schedule, "field 'scheduleToggle' and method 'onToggleSchedule'");
    target.scheduleToggle = Utils.castView(view, R.id.toggle_schedule, "field 'scheduleToggle'", FloatingActionButton.class);
    viewToggleSchedule = view;
    // A raw touch listener is used here instead of a debounced click listener, so both the press
    // and the release reach the screen.
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View touched, MotionEvent event) {
        return target.onToggleSchedule(touched, event);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    super.unbind();

    target.scheduleRecycler = null;
    target.scheduleToggle = null;

    viewToggleSchedule.setOnTouchListener(null);
    viewToggleSchedule = null;
  }
}
