/*
 * Extends the parent binding with five more required views for the holder, each found by id with a
 * type check, and clears them on unbind after the parent's own fields.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class UberCellHolder_ViewBinding<T extends UberCellHolder> extends NearbyServiceCellHolder_ViewBinding<T> {
    public UberCellHolder_ViewBinding(T target, View source) {
        super(target, source);

        // A missing id or a view of the wrong type throws here, naming the field.
        target.whatIsUberButton = Utils.findRequiredViewAsType(source, R.id.what_is_uber, "field 'whatIsUberButton'", ImageButton.class);
        target.routeFavButton = Utils.findRequiredViewAsType(source, R.id.route_fav_button, "field 'routeFavButton'", ImageButton.class);
        target.routeUberTextView = Utils.findRequiredViewAsType(source, R.id.route_uber_button, "field 'routeUberTextView'", TextView.class);
        target.uberLogo = Utils.findRequiredViewAsType(source, R.id.route_image_left, "field 'uberLogo'", ImageView.class);
        target.uberLoading = Utils.findRequiredViewAsType(source, R.id.uber_loading, "field 'uberLoading'", ImageView.class);
    }

    @Override
    public void unbind() {
        // target is read before super.unbind(), so the clears below do not rely on this.target
        // afterwards.
        T target = this.target;
        super.unbind();
        target.whatIsUberButton = null;
        target.routeFavButton = null;
        target.routeUberTextView = null;
        target.uberLogo = null;
        target.uberLoading = null;
    }
}
