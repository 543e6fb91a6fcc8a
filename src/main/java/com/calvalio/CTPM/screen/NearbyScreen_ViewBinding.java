/*
 * Binds a NearbyScreen's views: after the base map screen binding runs, it looks up the loading
 * container, the loading image and the route list by id and stores them in the screen's fields.
 * unbind() clears the same three fields again.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.TransitRecyclerView;

public class NearbyScreen_ViewBinding<T extends NearbyScreen> extends BaseMapScreen_ViewBinding<T> {
  public NearbyScreen_ViewBinding(T target, View source) {
    super(target, source);

    target.loadingContainer = Utils.findRequiredView(source, R.id.nearby_loading_container, "field 'loadingContainer'");
    target.loading = Utils.findRequiredViewAsType(source, R.id.nearby_loading, "field 'loading'", ImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.routes_recycler, "field 'recyclerView'", TransitRecyclerView.class);
  }

  @Override
  public void unbind() {
    // The target is copied to a local before super.unbind() runs, so these three fields can still
    // be cleared afterwards.
    T target = this.target;

    super.unbind();

    target.loadingContainer = null;
    target.loading = null;
    target.recyclerView = null;
  }
}
