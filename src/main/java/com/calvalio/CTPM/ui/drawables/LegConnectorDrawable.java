/*
 * Paints the connector gutter beside one leg of a trip. It uses child views looked up by id in the
 * leg layout when the drawable is built. Each draw call reads those views' current top and height
 * to place several shapes: a walk icon with a short connector in the header, the leg's colored
 * line between a start dot and an end dot, four separator lines across the details view and, when
 * selected, a marker on the left edge. One Paint is reused for every shape, so each step sets its
 * own color and stroke width first. The setters store state and call invalidateSelf to ask for a
 * redraw.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;

/**
 * Draws a leg's walk icon, its colored line with end dots, the separator lines
 * across the details and, when selected, a marker along the left edge.
 */
public class LegConnectorDrawable extends Drawable {
    private Paint paint;
    private Rect clipRect;
    private int whiteDotSize;
    private int colorDotSize;
    private int polylineSize;
    private int separatorWidth;
    private Drawable walkIcon;
    private int separatorColor;
    private int lineColor;
    private View header;
    private View startRoute;
    private View startHint;
    private View startTitle;
    private View details;
    private View endTitleContainer;

    private boolean selected;
    private boolean titleAnchored;

    /**
     * The child views are looked up once here. draw reads their live layout positions, so the
     * result only lines up after the layout has been measured.
     */
    public LegConnectorDrawable(ViewGroup partView) {
        header = ButterKnife.findById(partView, R.id.leg_header);
        startRoute = ButterKnife.findById(partView, R.id.leg_start_route);
        startHint = ButterKnife.findById(partView, R.id.leg_start_hint);
        startTitle = ButterKnife.findById(partView, R.id.leg_start_title);
        details = ButterKnife.findById(partView, R.id.leg_details);
        endTitleContainer = ButterKnife.findById(partView, R.id.leg_end_title_container);

        paint = new Paint();
        paint.setAntiAlias(true);

        clipRect = new Rect();

        Context context = partView.getContext();
        Resources res = partView.getResources();
        whiteDotSize = res.getDimensionPixelSize(R.dimen.white_dot_size);
        colorDotSize = res.getDimensionPixelSize(R.dimen.color_dot_size);
        polylineSize = res.getDimensionPixelSize(R.dimen.color_polyline_size);
        separatorWidth = res.getDimensionPixelSize(R.dimen.separator_width);
        separatorColor = -1;
        lineColor = -16777216;
        walkIcon = ContextCompat.getDrawable(context, R.drawable.riding_mode_leg_walk);
    }

    public void setLineColor(int color) {
        lineColor = color;
        invalidateSelf();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        invalidateSelf();
    }

    public void setTitleAnchored(boolean titleAnchored) {
        this.titleAnchored = titleAnchored;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas out) {
        // Only the clip width is used. centerX is half that width measured from x = 0, and every
        // vertical position comes from the child views rather than from the bounds.
        out.getClipBounds(clipRect);
        int width = clipRect.width();
        float centerX = (float) width / 2;

        int startBottom;
        // startBottom is the y of the start dot. When the route row is shown, the dot sits halfway
        // through the combined route and title heights, measured from the route's top: top 40,
        // route height 20 and title height 30 give 40 + 25 = 65.
        if (titleAnchored) {
            startBottom = startTitle.getTop() + startTitle.getHeight() / 2;
        } else if (startRoute.getVisibility() == View.VISIBLE) {
            startBottom = startRoute.getTop() + (startRoute.getHeight() + startTitle.getHeight()) / 2;
        } else if (startHint.getVisibility() == View.VISIBLE) {
            startBottom = startHint.getTop() + (startHint.getHeight() + startTitle.getHeight()) / 2;
        } else {
            startBottom = startTitle.getTop() + startTitle.getHeight() / 2;
        }

        int headerBottom = this.header.getTop();

        // startTop is the top edge of the start dot, so the header connector can stop one line
        // width above it.
        int startTop = startBottom - (colorDotSize / 2);
        if (this.header.getVisibility() == View.VISIBLE) {
            int iconHalfWidth = this.walkIcon.getIntrinsicWidth() / 2;
            int iconHeight = this.walkIcon.getIntrinsicHeight();
            // Centers the icon vertically in the header, using the icon's intrinsic size.
            int iconTop = headerBottom + (this.header.getHeight() - iconHeight) / 2;
            this.walkIcon.setBounds((int) centerX - iconHalfWidth, iconTop,
                                    (int) centerX + iconHalfWidth, iconTop + iconHeight);
            this.walkIcon.draw(out);
            // The connector starts one line width below the icon and ends one line width above the
            // start dot. Its stroke is two thirds of polylineSize in integer math, so 6 gives 4.
            int topStartY = iconTop + this.polylineSize + iconHeight;
            int topEndY = startTop - this.polylineSize;
            this.paint.setColor(-5787975);
            this.paint.setStrokeWidth(this.polylineSize * 2 / 3);
            out.drawLine(centerX, topStartY, centerX, topEndY, this.paint);
        }

        int endBottom = endTitleContainer.getTop() + endTitleContainer.getHeight() / 2;

        // Draw the polyline
        paint.setColor(lineColor);
        paint.setStrokeWidth(polylineSize);
        out.drawLine(centerX, startBottom, centerX, endBottom, paint);

        paint.setStrokeWidth(1);

        // Draw the terminal dots
        out.drawCircle(centerX, startBottom, colorDotSize / 2.0F, paint);
        out.drawCircle(centerX, endBottom, colorDotSize / 2.0F, paint);

        paint.setColor(-1);
        out.drawCircle(centerX, startBottom, whiteDotSize / 2.0F, paint);
        out.drawCircle(centerX, endBottom, whiteDotSize / 2.0F, paint);

        // Draw the separators.
        int breakSize = (colorDotSize - whiteDotSize);
        int separatorPosition = (int) (details.getTop() + details.getHeight() / 2 - breakSize * 1.5);
        paint.setColor(separatorColor);
        paint.setStrokeWidth(separatorWidth);
        for (int i = 0; i < 4; i++) {
            out.drawLine(0, separatorPosition, width, separatorPosition, paint);
            separatorPosition += breakSize;
        }

        // Draw the route selector marker
        if (selected) {
            paint.setColor(lineColor);
            // The stroke is centered on x = 0, so only about half of its doubled width lands
            // inside the canvas.
            paint.setStrokeWidth(polylineSize * 2);
            out.drawLine(0, 0, 0, out.getHeight(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    /**
     * Reports OPAQUE whatever the paint alpha or the shapes drawn.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
