/*
 * Extends the parent binding so ThreadScreen's recycler view and loading image are also bound, and
 * cleared again on unbind.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class ThreadScreen_ViewBinding<T extends ThreadScreen> extends BaseItinerariesScreen_ViewBinding<T> {
  public ThreadScreen_ViewBinding(T target, View source) {
    super(target, source);

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
    target.loadingImage = Utils.findRequiredViewAsType(source, R.id.loading_image, "field 'loadingImage'", ImageView.class);
  }

  @Override
  public void unbind() {
    // The target is captured before super.unbind() runs, so these two fields can still be cleared
    // afterwards.
    T target = this.target;

    super.unbind();

    target.recyclerView = null;
    target.loadingImage = null;
  }
}
