/*
 * Binds one nearby route into a list row. It shows the route's color, labels, images and current
 * direction's headsign, and it reports taps through a shared click listener. The click listener is
 * attached to the row once, in the constructor. Each bind then points the listener at the new
 * route before it restyles the row.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.ui.drawables.RouteBackgroundDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.FontUtility;
import com.calvalio.CTPM.util.RouteCellStyler;

public class SimpleRouteCellHolder extends RecyclerView.ViewHolder {

    /**
     * The same listener object serves every bind of this holder. bind updates its item so that a
     * tap reports the route shown at that moment.
     */
    private ClickableCell<NearbyRoute> clickListener;
    @BindView(R.id.image_left)
    ImageView imageLeft;
    @BindView(R.id.short_name)
    TextView shortName;
    @BindView(R.id.image_right)
    ImageView imageRight;
    @BindView(R.id.branch)
    TextView branch;
    @BindView(R.id.headsign)
    TextView headsign;

    public SimpleRouteCellHolder(View v, ClickableCell<NearbyRoute> clickListener) {
        super(v);
        // Fills the annotated view fields. They must be bound before the typeface is set on
        // shortName.
        ButterKnife.bind(this, v);
        this.clickListener = clickListener;
        v.setOnClickListener(clickListener);
        shortName.setTypeface(FontUtility.getTypeface(v.getContext()));
    }

    public void bind(NearbyRoute route) {
        // This runs first, so a tap is never tied to the previous route once rebinding has begun.
        clickListener.setItem(route);
        RouteBackgroundDrawable background;
        // When a recycled row already has a RouteBackgroundDrawable, that drawable is reused and
        // recolored, so a new drawable is not created on every bind.
        if (itemView.getBackground() instanceof RouteBackgroundDrawable) {
            background = (RouteBackgroundDrawable) itemView.getBackground();
        } else {
            background = new RouteBackgroundDrawable(itemView.getContext());
            // Gives rounded corners of 3 dp, converted to pixels for this context.
            background.setCornerRadius(DimensionUtils.dpToPx(3.0F, itemView.getContext()));
            ViewCompat.setBackground(itemView, background);
        }
        // The route color is passed for all three color slots, which makes the background a single
        // color.
        background.setColors(route.getColor(), route.getColor(), route.getColor());

        RouteCellStyler.setRouteLabelsWithSize(shortName, branch, route, false);
        RouteCellStyler.setRouteImages(imageLeft, imageRight, shortName, route, null);

        headsign.setText(route.getCurrentDirection().getHeadsign());
        // The headsign text takes the route's text color, so it reads against the route-colored
        // background.
        headsign.setTextColor(route.getTextColor());
    }
}
