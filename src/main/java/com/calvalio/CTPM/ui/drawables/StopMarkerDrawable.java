/*
 * Draws the gutter marker for one stop in a route's list of stops: the route line through the row
 * and, at its center, either a dot or a tinted favorite icon. setPositionWithHighlight turns the
 * row's index into flags: first, last, current, highlighted, before the current position and after
 * the highlight. draw uses these flags to skip, fade or thin each half of the line and to size the
 * dot. The color comes from setColor or setRoute, and nothing is drawn while it is 0. The icon
 * comes from setFavoriteType and is tinted with the current color.
 */
package com.calvalio.CTPM.ui.drawables;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.util.DimensionUtils;

public class StopMarkerDrawable extends Drawable {
    private Context context;
    private Paint paint;
    private Rect bounds;

    private int color;
    private int whiteDotSize;
    private int colorDotSize;
    private int polylineSize;
    private int strokeGap;
    private Drawable icon;
    private int vehicleImageSize;

    private boolean first = false;
    private boolean last = false;
    private boolean current = false;
    private boolean highlighted = false;
    private boolean beforeCurrent = false;
    private boolean afterHighlight = false;
    private int iconRing;
    /**
     * Zero means unset. draw then fills iconRing and iconRadius from vehicleImageSize and keeps
     * those values for later draws.
     */
    private int iconRadius;
    private boolean highlightEnabled;
    private int shadowColor;

    public StopMarkerDrawable(Context context) {
        this.context = context;
        this.bounds = new Rect();
        this.paint = new Paint();
        paint.setAntiAlias(true);

        Resources res = this.context.getResources();
        this.whiteDotSize = res.getDimensionPixelSize(R.dimen.white_dot_size);
        this.colorDotSize = res.getDimensionPixelSize(R.dimen.color_dot_size);
        this.polylineSize = res.getDimensionPixelSize(R.dimen.color_polyline_size);
        this.strokeGap = DimensionUtils.dpToPxInt(1, context);
        this.vehicleImageSize = res.getDimensionPixelSize(R.dimen.vehicle_image_size);
        this.shadowColor = ContextCompat.getColor(this.context, R.color.shadow_color);
    }

    public void setRoute(NearbyRoute route) {
        setColor(route.getPathColor());
    }

    public void setPosition(int index, int count, int positionIndex, int highlightIndex) {
        setPositionWithHighlight(index, count, positionIndex, highlightIndex, false);
    }

    /**
     * Example: index 2 of 5, with position 3, highlight 1 and highlighting enabled, gives
     * beforeCurrent and afterHighlight true and every other flag false. afterHighlight is false
     * whenever highlightEnabled is false.
     */
    public void setPositionWithHighlight(int index, int count, int positionIndex, int highlightIndex, boolean highlightEnabled) {
        this.first = index == 0;
        this.last = index == count - 1;
        this.current = index == positionIndex;
        this.highlighted = index == highlightIndex;
        this.beforeCurrent = index < positionIndex;
        this.highlightEnabled = highlightEnabled;
        this.afterHighlight = highlightEnabled && index > highlightIndex;
        invalidateSelf();
    }

    public void setColor(int color) {
        this.color = color;
        // Re-tints an icon that was set earlier, so setColor and setFavoriteType can be called in
        // either order.
        if (this.icon != null) {
            this.icon.setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
        }

        invalidateSelf();
    }

    public void setFavoriteType(Placemark.FavoriteType favoriteType) {
        if (favoriteType != null) {
            Drawable drawable = ContextCompat.getDrawable(this.context, favoriteType.getGutterIconId());
            // mutate gives the icon its own state, so the color filter does not change other
            // drawables loaded from the same resource.
            this.icon = drawable != null ? drawable.mutate() : null;
            if (this.icon != null && this.color != -1) {
                this.icon.setColorFilter(this.color, PorterDuff.Mode.SRC_ATOP);
            }
        } else {
            this.icon = null;
        }

        invalidateSelf();
    }

    /**
     * No invalidateSelf call here, so the new value appears on the next redraw (the same holds for
     * setIconRadius).
     */
    public void setIconRing(int value) {
        this.iconRing = value;
    }

    public void setIconRadius(int value) {
        this.iconRadius = value;
    }

    @Override
    public void draw(Canvas out) {
        // Color 0 means no route color has been set yet, so the row is left blank.
        if (this.color == 0) {
            return;
        }

        out.getClipBounds(this.bounds);
        int width = this.bounds.width();
        int height = this.bounds.height();
        float centerX = (float) width / 2;
        float centerY = (float) height / 2;

        // Draw the lines.
        this.paint.setColor(this.color);
        this.paint.setStrokeWidth(this.polylineSize);
        // Upper half of the line, from the top to the center; it is left out on the first stop.
        // The current stop fades it to half alpha, and both the current stop and stops after the
        // highlight draw it at three quarters width. Alpha and width are then restored for the
        // next shape.
        if (!this.first) {
            if (this.current) {
                this.paint.setAlpha(128);
                this.paint.setStrokeWidth(this.polylineSize * 0.75f);
            } else if (this.afterHighlight) {
                this.paint.setStrokeWidth(this.polylineSize * 0.75f);
            }
            out.drawLine(centerX, 0, centerX, centerY, this.paint);
            this.paint.setAlpha(255);
            this.paint.setStrokeWidth(this.polylineSize);
        }

        // Lower half of the line, from the center to the bottom; it is left out on the last stop.
        // It fades on the highlighted stop when highlighting is enabled and thins on stops before
        // the current position.
        if (!this.last) {
            if (this.highlightEnabled && this.highlighted) {
                this.paint.setAlpha(128);
                this.paint.setStrokeWidth(this.polylineSize * 0.75f);
            } else if (this.beforeCurrent) {
                this.paint.setStrokeWidth(this.polylineSize * 0.75f);
            }
            out.drawLine(centerX, centerY, centerX, height, this.paint);
            this.paint.setAlpha(255);
            this.paint.setStrokeWidth(this.polylineSize);
        }

        if (this.icon != null) {
            // With vehicleImageSize 48, the defaults become ring 16 and radius 24. That gives a
            // shadow circle of radius 38 and a white circle of radius 37.
            if (this.iconRing == 0) {
                this.iconRing = this.vehicleImageSize / 3;
            }
            if (this.iconRadius == 0) {
                this.iconRadius = this.vehicleImageSize / 2;
            }

            // Draw the shadow.
            this.paint.setColor(0x3F000000);
            this.paint.setShadowLayer(0.1f, 0, 4f, this.shadowColor);
            out.drawCircle(centerX, centerY, this.iconRadius + this.iconRing - 2, this.paint);
            // The shadow layer is cleared straight away so the white ring and the icon are drawn
            // without it.
            this.paint.setShadowLayer(0f, 0, 0f, 0);

            // Draw the white ring.
            this.paint.setColor(0xFFFFFFFF);
            out.drawCircle(centerX, centerY, this.iconRadius + this.iconRing - 3, this.paint);

            // The icon is centered at its intrinsic size, independent of iconRadius.
            this.icon.setBounds((int) centerX - this.icon.getIntrinsicWidth() / 2,
                                (int) centerY - this.icon.getIntrinsicHeight() / 2,
                                (int) centerX + this.icon.getIntrinsicWidth() / 2,
                                (int) centerY + this.icon.getIntrinsicHeight() / 2);
            this.icon.draw(out);
        } else {
            // Now draw the terminal dots.
            this.paint.setStrokeWidth(1);
            // A highlighted stop draws its dot 1.5 times larger with the colors swapped: white
            // outside, route color inside. Stops before the current one or after the highlight use
            // 0.75 scale instead, which overrides the highlight scale. They also shrink the inner
            // disc by strokeGap, so the ring reads thicker.
            float scale = this.highlighted ? 1.5f : 1f;
            int half = 0;
            if (this.beforeCurrent || this.afterHighlight) {
                half = this.strokeGap;
                scale = 0.75f;
            }
            this.paint.setColor(this.highlighted ? -1 : color);
            out.drawCircle(centerX, centerY, scale * this.colorDotSize / 2, this.paint);

            this.paint.setColor(this.highlighted ? color : -1);
            out.drawCircle(centerX, centerY, scale * this.whiteDotSize / 2 - half, this.paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
