/*
 * Adds the sharing-system holder's logo, loading indicator and header view on top of the shared
 * service-cell binding; all three ids are required.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SharingSystemCellHolder_ViewBinding<T extends SharingSystemCellHolder> extends NearbyServiceCellHolder_ViewBinding<T> {
   public SharingSystemCellHolder_ViewBinding(T target, View view) {
      super(target, view);

      target.systemLogo = Utils.findRequiredViewAsType(view, R.id.route_image_left, "field 'systemLogo'", ImageView.class);
      target.dataLoading = Utils.findRequiredViewAsType(view, R.id.data_loading, "field 'dataLoading'", ImageView.class);
      target.header = Utils.findRequiredView(view, R.id.route_item_content, "field 'header'");
   }

   @Override public void unbind() {
      // Captures target before super.unbind clears it, then nulls the logo and loading fields
      // through that local copy.
      SharingSystemCellHolder target = (SharingSystemCellHolder) this.target;

      super.unbind();

      target.systemLogo = null;
      target.dataLoading = null;
   }
}
