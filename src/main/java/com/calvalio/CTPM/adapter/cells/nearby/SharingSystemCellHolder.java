/*
 * Holder for a sharing-system cell in the nearby list, built on the shared service holder. It
 * creates a SharingSystemCell and registers it as the cell delegate. It fades pages against the
 * logo's row and hides the logo from accessibility services. The delegate attaches its click
 * listeners last, once every field is bound.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.ui.PageFadeTransformer;

public class SharingSystemCellHolder extends NearbyServiceCellHolder<NearbySimpleItems> {
   @BindView(R.id.route_image_left) ImageView systemLogo;
   @BindView(R.id.data_loading) ImageView dataLoading;
   /** The cell's content row, above the action menu; tapping it toggles the menu. */
   @BindView(R.id.route_item_content) View header;

   public SharingSystemCell sharingActions;

   public SharingSystemCellHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);

      sharingActions = new SharingSystemCell(this);
      this.cellDelegate = sharingActions;

      pager.setPageTransformer(false, new PageFadeTransformer(((View) systemLogo.getParent())));
      ViewCompat.setImportantForAccessibility(systemLogo, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
      sharingActions.createClickListeners();
   }
}
