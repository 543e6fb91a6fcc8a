/*
 * Binds the routing screen's location pin, location chooser, search results and timebar views by
 * id, on top of the base map binding, and routes taps on the chooser to onLocationChosen. unbind
 * nulls the same fields and removes the chooser's click listener through the view reference kept
 * for that purpose.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.HorizontalScrollView;

public class RoutingScreen_ViewBinding<T extends RoutingScreen> extends BaseMapScreen_ViewBinding<T> {
  private View viewChooseLocation;

  public RoutingScreen_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    target.locationPin = Utils.findRequiredViewAsType(source, R.id.location_pin, "field 'locationPin'", ImageView.class);
    // The chooser is found once and used three ways: cast to TextView for the field, kept in
    // viewChooseLocation for unbind, and given a debounced listener so that a rapid double tap
    // calls onLocationChosen once.
    view = Utils.findRequiredView(source, R.id.choose_location, "field 'chooseLocation' and method 'onLocationChosen'");
    target.chooseLocation = Utils.castView(view, R.id.choose_location, "field 'chooseLocation'", TextView.class);
    viewChooseLocation = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onLocationChosen();
      }
    });
    target.searchResults = Utils.findRequiredViewAsType(source, R.id.search_results, "field 'searchResults'", RecyclerView.class);
    target.timebarsContainer = Utils.findRequiredViewAsType(source, R.id.timebar_container, "field 'timebarsContainer'", HorizontalScrollView.class);
    target.timebarBackground = Utils.findRequiredViewAsType(source, R.id.timebar_background, "field 'timebarBackground'", ScrollView.class);
    target.timebars = Utils.findRequiredViewAsType(source, R.id.timebars, "field 'timebars'", LinearLayout.class);
  }

  @Override
  public void unbind() {
    T target = this.target;
    super.unbind();

    target.locationPin = null;
    target.chooseLocation = null;
    target.searchResults = null;
    target.timebarsContainer = null;
    target.timebarBackground = null;
    target.timebars = null;

    // Removing the listener drops the anonymous listener's hold on the screen, which it captured
    // as target.
    viewChooseLocation.setOnClickListener(null);
    viewChooseLocation = null;
  }
}
