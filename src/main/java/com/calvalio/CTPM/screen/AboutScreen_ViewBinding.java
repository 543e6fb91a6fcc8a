/*
 * Binds AboutScreen's view fields and click handlers to a source view, and undoes this in unbind.
 * The constructor looks up each required view by id, which throws if a view is missing or of the
 * wrong type. It also wires debounced click listeners for the version label and the powered-by
 * button. Those two views are kept so unbind can detach their listeners. unbind clears the
 * target's fields and may run only once.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.TransitExpandableListView;

public class AboutScreen_ViewBinding<T extends AboutScreen> implements Unbinder {
  protected T target;

  private View aboutVersionView;

  private View powerByButtonView;

  public AboutScreen_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mission = Utils.findRequiredViewAsType(source, R.id.about_mission, "field 'mission'", TextView.class);
    // One lookup serves both the version field and its click listener. The description names both
    // so a lookup error points at each use.
    view = Utils.findRequiredView(source, R.id.about_version, "field 'version' and method 'onVersionClick'");
    target.version = Utils.castView(view, R.id.about_version, "field 'version'", TextView.class);
    aboutVersionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onVersionClick();
      }
    });
    target.top = Utils.findRequiredView(source, R.id.about_top, "field 'top'");
    target.listView = Utils.findRequiredViewAsType(source, R.id.about_list_view, "field 'listView'", TransitExpandableListView.class);
    target.poweredBy = Utils.findRequiredView(source, R.id.about_powered_by, "field 'poweredBy'");
    view = Utils.findRequiredView(source, R.id.power_by_button, "method 'openPlayStorePage'");
    powerByButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openPlayStorePage();
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call fails here instead of touching views
    // that were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mission = null;
    target.version = null;
    target.top = null;
    target.listView = null;
    target.poweredBy = null;

    aboutVersionView.setOnClickListener(null);
    aboutVersionView = null;
    powerByButtonView.setOnClickListener(null);
    powerByButtonView = null;

    this.target = null;
  }
}
