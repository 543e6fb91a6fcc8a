/*
 * Looks up the space cell's views in the inflated row by resource id and stores them in the
 * holder's fields; unbind clears them again. Utils.findRequiredViewAsType throws when a view is
 * missing or has the wrong type, naming the quoted field, so a layout that drops one of these ids
 * fails at construction rather than later. Unbind can succeed once; a second call throws because
 * target has been nulled.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SpaceNearbyCellHolder_ViewBinding<T extends SpaceNearbyCellHolder> implements Unbinder {
    /**
     * The holder whose fields are filled; null after unbind.
     */
    protected T target;

    public SpaceNearbyCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.centerPinLinear = Utils.findRequiredViewAsType(source, R.id.center_pin_linear, "field 'centerPinLinear'", LinearLayout.class);
        target.centerPin = Utils.findRequiredViewAsType(source, R.id.center_pin, "field 'centerPin'", ImageView.class);
        target.floatingActionButton = Utils.findRequiredViewAsType(source, R.id.current_location_button, "field 'floatingActionButton'", FloatingActionButton.class);
        target.calloutContainerLinear = Utils.findRequiredViewAsType(source, R.id.callout_container_linear, "field 'calloutContainerLinear'", LinearLayout.class);
        target.favoriteButton = Utils.findRequiredViewAsType(source, R.id.favorite_button, "field 'favoriteButton'", Button.class);
        target.itineraryButton = Utils.findRequiredViewAsType(source, R.id.itinerary_button, "field 'itineraryButton'", Button.class);
        // Bound as a plain View, so no type check applies.
        target.shadowLineView = Utils.findRequiredView(source, R.id.shadow_line_view, "field 'shadowLineView'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.centerPinLinear = null;
        target.centerPin = null;
        target.floatingActionButton = null;
        target.calloutContainerLinear = null;
        target.favoriteButton = null;
        target.itineraryButton = null;
        target.shadowLineView = null;

        this.target = null;
    }
}
