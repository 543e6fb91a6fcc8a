/*
 * Binds the topics screen's recycler view and loading image onto the target after the base binding
 * has run. unbind lets the base class unbind first, then nulls these two fields.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class TopicsScreen_ViewBinding<T extends TopicsScreen> extends BaseItinerariesScreen_ViewBinding<T> {
    public TopicsScreen_ViewBinding(T target, View source) {
        super(target, source);

        // findRequiredViewAsType throws if the id is missing from the layout or the view has the
        // wrong type.
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        target.loadingImage = Utils.findRequiredViewAsType(source, R.id.loading_image, "field 'loadingImage'", ImageView.class);
    }

    @Override
    public void unbind() {
        // The target is taken before super.unbind() so its fields can still be cleared
        // afterwards.
        T target = this.target;
        super.unbind();
        target.recyclerView = null;
        target.loadingImage = null;
    }
}
