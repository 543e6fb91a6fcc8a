/*
 * Fills and clears the view fields of any NearbyServiceCellHolder. The subclass bindings extend
 * this class and call this constructor first. Three lookups are required and throw if their id is
 * absent, while route_fav and route_buttons are optional and may stay null.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.ViewPager;

public class NearbyServiceCellHolder_ViewBinding<T extends NearbyServiceCellHolder> implements Unbinder {
   protected T target;

   public NearbyServiceCellHolder_ViewBinding(T target, View view) {
      this.target = target;

      target.itemContent = Utils.findRequiredView(view, R.id.route_item_content, "field 'itemContent'");
      target.pagination = Utils.findRequiredViewAsType(view, R.id.pagination, "field 'pagination'", ImageView.class);
      target.favorite = Utils.findOptionalViewAsType(view, R.id.route_fav, "field 'favorite'", ImageView.class);
      target.menu = Utils.findOptionalViewAsType(view, R.id.route_buttons, "field 'menu'", LinearLayout.class);
      target.pager = Utils.findRequiredViewAsType(view, R.id.pager, "field 'pager'", ViewPager.class);
   }

   @Override
   public void unbind() {
      T target = this.target;
      // Subclass unbind methods read target before calling this, because this method clears it. A
      // repeated unbind throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.itemContent = null;
      target.pagination = null;
      target.favorite = null;
      target.menu = null;
      target.pager = null;

      this.target = null;
   }
}
