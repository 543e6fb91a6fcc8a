/*
 * Shows a route image in place of text, falling back to plain text until an image is available.
 * The loading constructor starts an asynchronous load; when a bitmap arrives it becomes the
 * drawable, and the adapter or view is refreshed so getSize and draw run again with the image.
 * Sizing and drawing share one offset, so the image is centred on the text's ascent-to-descent
 * band.
 */
package com.calvalio.CTPM.ui.span;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.Loader;
import android.text.style.ReplacementSpan;
import android.util.Log;
import android.view.View;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.RecyclerAdapter;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.ViewUtils;

public class RouteImageSpan extends ReplacementSpan {

    private Drawable drawable;
    private String fallbackText;
    private int tintColor;

    public RouteImageSpan(final View view, final RecyclerAdapter adapter, final String uid, final String fallbackText, RouteImageUtility.RouteImageType type) {
        // Legacy loading is used for every type except AUTOMATIC.
        this(view, adapter, uid, fallbackText, type, type != RouteImageUtility.RouteImageType.AUTOMATIC);
    }

    public RouteImageSpan(final View view, final RecyclerAdapter adapter, final String uid, final String fallbackText, RouteImageUtility.RouteImageType type, boolean legacy) {
        this.fallbackText = fallbackText;
        RouteImageUtility.loadImage(view.getContext(), uid, type, legacy, 1f, new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                if (bitmap != null) {
                    drawable = new BitmapDrawable(view.getResources(), bitmap);
                    drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    // A tint set before the load finished is applied to the new drawable, except
                    // when it is -1.
                    if (tintColor != -1) {
                        drawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
                    }
                    if (adapter != null) {
                        try {
                            adapter.notifyDataSetChanged();
                        } catch (Exception e) {
                            // Failures while refreshing the adapter are swallowed, and logged only
                            // in debug builds.
                            if (TransitActivity.debugBuild) Log.d("RecyclerOnBinding", e.toString());
                        }
                    } else {
                        view.requestLayout();
                        view.postInvalidate();
                    }
                }
            }
        });
    }

    /**
     * Uses a named local drawable and has no fallback text, so an unresolved name leaves the span
     * drawing nothing.
     */
    public RouteImageSpan(final View view, String drawableName) {
        drawable = ViewUtils.getDrawableByName(view.getContext(), drawableName);
        if (drawable != null) {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        fallbackText = null;
    }

    public void setTintColor(int tintColor) {
        this.tintColor = tintColor;
        if (drawable != null) {
            drawable.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        if (drawable == null) {
            return NumberFormatUtils.isEmpty(fallbackText) ? 0 : Math.round(paint.measureText(fallbackText));
        } else {
            if (fm == null) {
                fm = paint.getFontMetricsInt();
            }
            if (fm != null) {
                // Raises the line top by half the amount the image is taller than the text. For
                // example, a 60 px image with ascent -28 and descent 8 gives (60 - 28 - 8) / 2 =
                // 12.
                fm.top -= (drawable.getIntrinsicHeight() + paint.ascent() - paint.descent()) / 2;
            }
            return drawable.getIntrinsicWidth();
        }
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        canvas.save();
        if (drawable == null) {
            if (fallbackText != null) {
                canvas.drawText(fallbackText, x, y, paint);
            }
        } else {
            // Moves up from the ascent by the same half-difference used in getSize. With the
            // numbers above, the image spans y - 40 to y + 20, sticking out 12 px past both the
            // ascent and the descent.
            canvas.translate(x, y + paint.ascent() - (drawable.getIntrinsicHeight() + paint.ascent() - paint.descent()) / 2);
            drawable.draw(canvas);
        }
        canvas.restore();
    }
}
