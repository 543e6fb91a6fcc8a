/*
 * Connects InactiveCellHolder's two view fields to the views with matching ids and clears them
 * again through ButterKnife's Unbinder. Both lookups are required, so a layout missing either id
 * fails when this object is constructed.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class InactiveCellHolder_ViewBinding<T extends InactiveCellHolder> implements Unbinder {
   protected T target;

   public InactiveCellHolder_ViewBinding(T target, View view) {
      this.target = target;

      target.inactiveButton = Utils.findRequiredViewAsType(view, R.id.show_inactive_button, "field 'inactiveButton'", Button.class);
      target.loadingContainer = Utils.findRequiredViewAsType(view, R.id.loading_container, "field 'loadingContainer'", ImageView.class);
   }

   @Override
   public void unbind() {
      T target = this.target;
      // Target is cleared at the end of unbind, so a second unbind throws instead of passing
      // silently.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.inactiveButton = null;
      target.loadingContainer = null;

      this.target = null;
   }
}
