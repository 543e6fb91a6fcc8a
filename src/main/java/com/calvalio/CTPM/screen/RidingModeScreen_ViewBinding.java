/*
 * Binds the riding-mode screen's fields to views found by id under the source view, and wires four
 * of those views so their clicks call handler methods on the screen. The base itineraries binding
 * does its own lookups first, through super. unbind reverses this work: it nulls every field set
 * here and removes the four click listeners through the view references kept in private fields.
 * After unbind, the screen's view fields are null, so the screen must not touch them until it is
 * bound again.
 */
package com.calvalio.CTPM.screen;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.TransitRecyclerView;

public class RidingModeScreen_ViewBinding<T extends RidingModeScreen> extends BaseItinerariesScreen_ViewBinding<T> {
  /**
   * Views that received click listeners are kept here so that unbind can detach those listeners
   * after the screen's own fields have been nulled.
   */
  private View viewMuteButton;

  private View viewOverlappingHud;

  private View viewCrowdExtra;

  private View viewCrowdCount;

  public RidingModeScreen_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    // Each required lookup fails with a message naming the field, and the AsType form also checks
    // the view's class. A layout that lacks any of these ids, or gives one the wrong type,
    // therefore fails at bind time rather than later.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.riding_recycler, "field 'recyclerView'", TransitRecyclerView.class);
    target.toolbar = Utils.findRequiredView(source, R.id.header_container, "field 'toolbar'");
    target.routeNameContainer = Utils.findRequiredView(source, R.id.route_name_container, "field 'routeNameContainer'");
    target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.current_location_button, "field 'floatingActionButton'", FloatingActionButton.class);
    target.summaryShadow = Utils.findRequiredView(source, R.id.summary_shadow, "field 'summaryShadow'");
    target.staticSummaryView = Utils.findRequiredView(source, R.id.static_summary, "field 'staticSummaryView'");
    target.muteTitle = Utils.findRequiredViewAsType(source, R.id.mute_title, "field 'muteTitle'", TextView.class);
    // A view that is both a field and a click target is found once, cast for the field, remembered
    // for unbind, then given a listener. The debouncing listener drops extra clicks that arrive
    // before it re-arms, so a quick double tap calls onMuteClick once.
    view = Utils.findRequiredView(source, R.id.mute_button, "field 'muteButton' and method 'onMuteClick'");
    target.muteButton = Utils.castView(view, R.id.mute_button, "field 'muteButton'", FloatingActionButton.class);
    viewMuteButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onMuteClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.overlapping_hud, "field 'overlappingHud' and method 'onOverlappingHudClick'");
    target.overlappingHud = view;
    viewOverlappingHud = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onOverlappingHudClick();
      }
    });
    target.overlappingIcon = Utils.findRequiredView(source, R.id.overlapping_icon, "field 'overlappingIcon'");
    target.crowdContainer = Utils.findRequiredView(source, R.id.crowd_container, "field 'crowdContainer'");
    view = Utils.findRequiredView(source, R.id.crowd_extra, "field 'crowdExtra' and method 'onCrowdQuestionClick'");
    target.crowdExtra = Utils.castView(view, R.id.crowd_extra, "field 'crowdExtra'", FrameLayout.class);
    viewCrowdExtra = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCrowdQuestionClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.crowd_count, "field 'crowd' and method 'onCrowdClick'");
    target.crowd = view;
    viewCrowdCount = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onCrowdClick();
      }
    });
    target.crowdNumber = Utils.findRequiredViewAsType(source, R.id.crowd_number, "field 'crowdNumber'", TextView.class);
    target.crowdWalker = Utils.findRequiredView(source, R.id.crowd_walker, "field 'crowdWalker'");
    target.crowdDetails = Utils.findRequiredView(source, R.id.crowd_details, "field 'crowdDetails'");
  }

  @Override
  public void unbind() {
    // target is read into a local before super.unbind, so the field clears below use the same
    // screen reference this method started with.
    T target = this.target;
    super.unbind();

    target.recyclerView = null;
    target.toolbar = null;
    target.routeNameContainer = null;
    target.floatingActionButton = null;
    target.summaryShadow = null;
    target.staticSummaryView = null;
    target.muteTitle = null;
    target.muteButton = null;
    target.overlappingHud = null;
    target.overlappingIcon = null;
    target.crowdContainer = null;
    target.crowdExtra = null;
    target.crowd = null;
    target.crowdNumber = null;
    target.crowdWalker = null;
    target.crowdDetails = null;

    // Clearing the listeners stops the views from holding the screen through the anonymous
    // listener classes, which capture target.
    viewMuteButton.setOnClickListener(null);
    viewMuteButton = null;
    viewOverlappingHud.setOnClickListener(null);
    viewOverlappingHud = null;
    viewCrowdExtra.setOnClickListener(null);
    viewCrowdExtra = null;
    viewCrowdCount.setOnClickListener(null);
    viewCrowdCount = null;
  }
}
