/*
 * Row holder that adds five annotated views to the common nearby holder and connects its
 * controller as the cell delegate.
 */
package com.calvalio.CTPM.adapter.cells.nearby;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.ui.PageFadeTransformer;

public class UberCellHolder extends NearbyServiceCellHolder<NearbyUber> {

    @BindView(R.id.what_is_uber)
    ImageButton    whatIsUberButton;
    @BindView(R.id.route_fav_button)
    ImageButton    routeFavButton;
    @BindView(R.id.route_uber_button)
    TextView       routeUberTextView;
    @BindView(R.id.route_image_left)
    ImageView      uberLogo;
    @BindView(R.id.uber_loading)
    ImageView      uberLoading;
    /**
     * Field initializers run after super(v) returns, so this controller does not exist yet during
     * the parent constructor.
     */
    public UberCell uberController = new UberCell(this);

    public UberCellHolder(View v) {
        super(v);
        cellDelegate = uberController;
        // The fade transformer gets the logo's parent, so the logo view must already be bound
        // here.
        pager.setPageTransformer(false, new PageFadeTransformer((View) uberLogo.getParent()));
        // Click listeners are created once, in the constructor.
        uberController.createClickListeners();
    }

}
