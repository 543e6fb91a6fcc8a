/*
 * Draws two white stroked rings centred on the view's bottom-left corner that grow, fade and wrap
 * around, then masks them with a vector drawable rendered into a bitmap, so only the mask's shape
 * shows. The constructors read the size and stroke width, and onFinishInflate builds the mask
 * bitmap, paint and radius range. onMeasure, setFrozen, setColor and onDraw rely on those, so they
 * need onFinishInflate to have run first. setFrozen and setVisibility post this Runnable every 16
 * ms; run reposts itself and invalidates, and onDraw moves the radii by the time since the
 * previous frame.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.calvalio.CTPM.R;

public class RealTimeSymbol extends View implements Runnable {
    private long startTime;
    private Interpolator interpolator;
    /**
     * True while a frame callback is pending; checked before posting so at most one callback loop
     * runs.
     */
    private boolean animating;
    private Bitmap bitmap;

    private Paint paint;
    private PorterDuffXfermode xfermode;
    private float radius1, radius2;
    /**
     * When true the rings stay at fixed radii with a fixed alpha, and run stops reposting.
     */
    private boolean frozen;
    private float strokeWidth;
    /**
     * minRadius and maxRadius bound both rings; radii above maxRadius wrap back near minRadius.
     */
    private float minRadius;
    private float maxRadius;
    private float size;

    public RealTimeSymbol(Context context) {
        this(context, null);
    }

    public RealTimeSymbol(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @TargetApi(21)
    public RealTimeSymbol(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs);
    }

    public RealTimeSymbol(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The measure mode is ignored: the view takes the offered size, capped at the mask
        // bitmap's size.
        super.setMeasuredDimension(Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
    }

    public void setFrozen(boolean frozen) {
        this.frozen = frozen;

        if (!this.frozen) {
            this.startTime = AnimationUtils.currentAnimationTimeMillis();
        } else {
            // Frozen rings sit at fixed fractions of the mask width, e.g. a 24 px bitmap gives
            // radii 9.6 and 18 px.
            radius1 = bitmap.getWidth() * 0.4f;
            radius2 = bitmap.getWidth() * 0.75f;
        }

        // Posts only if no callback is already pending, which avoids doubling the frame rate;
        // otherwise one redraw shows the new state.
        if (!this.frozen && !animating) {
            animating = true;
            super.postDelayed(this, 16);
        } else {
            super.invalidate();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Showing the view restarts the loop if it was not frozen and no callback is pending.
        if (!frozen && !animating && visibility == VISIBLE) {
            animating = true;
            super.postDelayed(this, 16);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();

        if (this.animating && !frozen) {
            long delta = currentAnimationTimeMillis - startTime;
            // A gap over two seconds, for example after the view was hidden, gives a zero step
            // instead of a large jump.
            delta = (delta > 2000) ? 0 : delta;

            // The rings cross the whole range in 2000 ms; with min 1.8 and max 22.8 a 16 ms frame
            // adds 16 × 21 / 2000 = 0.168 px. The linear interpolator returns its input unchanged.
            float distance = this.interpolator.getInterpolation(delta * (maxRadius - minRadius) / 2000F);

            radius1 += distance;
            radius2 += distance;

            // Wraps with remainder plus minimum, e.g. 23.0 with max 22.8 becomes 0.2 + 1.8 = 2.0.
            if (radius1 > maxRadius)
                radius1 = (radius1 % maxRadius) + minRadius;

            if (radius2 > maxRadius)
                radius2 = (radius2 % maxRadius) + minRadius;
        } else {
            // Not animating: both rings use alpha 100, and the later alpha updates are skipped.
            paint.setAlpha(100);
        }

        float y = bitmap.getHeight();
        if (animating) {
            // Alpha falls linearly with radius, from 255 at minRadius to 0 at maxRadius.
            int alpha = Math.round((255 * (radius1 - minRadius)) / (maxRadius - minRadius));
            paint.setAlpha(255 - alpha);
        }
        canvas.drawCircle(0, y, radius1, paint);
        if (animating) {
            int alpha = Math.round((255 * (radius2 - minRadius)) / (maxRadius - minRadius));
            paint.setAlpha(255 - alpha);
        }
        canvas.drawCircle(0, y, radius2, paint);

        paint.setAlpha(255);
        // DST_IN keeps the drawn rings only where the mask bitmap is opaque; the hardware layer
        // keeps this compositing within the view's own layer.
        paint.setXfermode(xfermode);

        canvas.drawBitmap(bitmap, 0, 0, paint);

        // Cleared so the next frame's rings draw normally before the mask is applied again.
        paint.setXfermode(null);

        // Saved every frame, so the next delta is the time per frame rather than since the start.
        startTime = currentAnimationTimeMillis;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.interpolator = new LinearInterpolator();

        int size = Math.round(this.size);
        // Square ARGB bitmap holding the mask; its width and height also drive measuring and the
        // frozen radii.
        bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        try {
            Drawable realTime = VectorDrawableCompat.create(super.getResources(), R.drawable.ic_real_time_mask, null);
            if (realTime != null) {
                realTime.setBounds(0, 0, size, size);
                realTime.draw(canvas);
            }
        } catch (Exception ex) {
            // If the vector cannot be loaded, the mask becomes a stroke-wide strip along the left
            // edge, drawn with a default opaque paint.
            canvas.drawRect(0, 0, strokeWidth, this.size, new Paint());
        }

        xfermode = new PorterDuffXfermode(PorterDuff.Mode.DST_IN);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.WHITE);

        // For a 24 px size and a 3 px stroke this gives min 1.8 and max 22.8 px.
        minRadius = this.size * 0.2F - strokeWidth;
        maxRadius = this.size * 0.95F;

        radius1 = minRadius;
        // The second ring starts halfway through the range, so the two rings stay evenly spaced as
        // they wrap.
        radius2 = minRadius + ((maxRadius - minRadius) / 2F);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Gives the view an offscreen layer so the DST_IN mask composites against the rings
            // alone.
            super.setLayerType(LAYER_TYPE_HARDWARE, paint);
        }
    }

    public void setColor(int color) {
        // Skips the redraw when the colour is unchanged.
        if (color != paint.getColor()) {
            paint.setColor(color);
            super.invalidate();
        }
    }

    @Override
    public void run() {
        // Reposts only while running and not frozen; otherwise clears the flag so setFrozen or
        // setVisibility can start it again.
        if (!frozen && animating) {
            super.postDelayed(this, 16);
        } else {
            animating = false;
        }
        super.invalidate();
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        DisplayMetrics metrics = RealTimeSymbol.super.getResources().getDisplayMetrics();
        // Defaults of 1.5 dp stroke and 12 dp size apply when no attributes are given.
        this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, metrics);
        this.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);

        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, com.calvalio.CTPM.resources.StyleableAttrs.RealTimeSymbol);

            // Attribute 0 is read as a size in dp (default 12); 7 gets a 1 dp stroke, and any
            // other value keeps 1.5 dp.
            int size = attributes.getInt(0, 12);
            this.size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, metrics);
            switch (size) {
                case 7:
                    this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, metrics);
                    break;
                case 10:
                    this.strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, metrics);
                    break;
            }

            attributes.recycle();
        }
    }
}
