/*
 * Compound button built from an inflated layout with optional left and right icons, a title and an
 * optional subtitle, set up from XML attributes or the setters. Icons can be tinted together and
 * the width can be capped. The theme's selectable-item drawable is drawn over the children as a
 * pressed-state overlay, and the overrides at the end keep its state, bounds, hotspot and
 * invalidation in step with the view.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.resources.StyleableAttrs;

public class IconButton extends RelativeLayout {
    @BindView(R.id.icon_button_icon_left) protected ImageView iconLeft;
    @BindView(R.id.icon_button_icon_right) protected ImageView iconRight;
    @BindView(R.id.icon_button_title) protected TextView title;
    @BindView(R.id.icon_button_subtitle) protected TextView subtitle;

    /**
     * Width cap in pixels; 0 or negative leaves the parent's width spec untouched.
     */
    private float maxWidth;
    /**
     * Theme drawable drawn on top of the content; stays null below Honeycomb or when the theme has
     * none.
     */
    private Drawable selectableBackground;

    public IconButton(Context context) {
        super(context);
        init(null);
    }

    public IconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public IconButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public IconButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Replaces the parent's width spec with an upper bound rounded up; e.g. 200.4 px allows at
        // most 201 px.
        widthMeasureSpec = maxWidth > 0? MeasureSpec.makeMeasureSpec((int) Math.ceil(maxWidth), MeasureSpec.AT_MOST): widthMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setLeftIconResource(@DrawableRes int resource) {
        // Resource 0 hides the icon rather than clearing its image.
        if (resource != 0) {
            iconLeft.setImageResource(resource);
            iconLeft.setVisibility(VISIBLE);
        }
        else {
            iconLeft.setVisibility(GONE);
        }
    }

    public void setRightIconResource(@DrawableRes int resource) {
        // Same rule as the left icon: 0 hides it.
        if (resource != 0) {
            iconRight.setImageResource(resource);
            iconRight.setVisibility(VISIBLE);
        }
        else {
            iconRight.setVisibility(GONE);
        }
    }

    /**
     * Formats the string resource with params through Context.getString, then applies it as
     * setTitle does.
     */
    public void setFormattedTitle(@StringRes int resource, Object... params) {
        this.setTitle(super.getContext().getString(resource, params));
    }

    public void setTitle(CharSequence title) {
        // A null title leaves the previous text in place, whereas setSubtitle hides its view on
        // null.
        if (title != null) {
            this.title.setText(title);
        }
    }

    public void setFormattedSubtitle(@StringRes int resource, Object... params) {
        this.setSubtitle(super.getContext().getString(resource, params));
    }

    public void setSubtitle(CharSequence subtitle) {
        if (subtitle != null) {
            this.subtitle.setText(subtitle);
            this.subtitle.setVisibility(VISIBLE);
        }
        else {
            this.subtitle.setVisibility(GONE);
        }
    }

    public void setColor(@ColorInt int color) {
        applyColorFilter(color, true);
    }

    public void applyColorFilter(@ColorInt int color, boolean applyToBackground) {
        // SRC_ATOP paints the color over the drawables' opaque pixels only, keeping their shapes
        // and transparency.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        iconLeft.setColorFilter(colorFilter);
        iconRight.setColorFilter(colorFilter);
        // The background is tinted only on request and only when one is set.
        if (applyToBackground && super.getBackground() != null)
            super.getBackground().setColorFilter(colorFilter);
    }

    public void setTitleTextColor(@ColorInt int color) {
        this.title.setTextColor(color);
    }

    public void setSubtitleTextColor(@ColorInt int color) {
        this.subtitle.setTextColor(color);
    }

    public void setMaxWidth(float maxWidth) {
        this.maxWidth = maxWidth;
    }

    private void init(AttributeSet attrs) {
        // Inflating into this view must come before binding, since binding looks the child views
        // up by id.
        RelativeLayout.inflate(super.getContext(), R.layout.icon_button, this);
        ButterKnife.bind(this);

        TypedArray a = null;
        if (attrs != null) {
            // Indices into StyleableAttrs.IconButton as read here: 0 title, 1 subtitle, 2 left
            // icon, 3 right icon, 4 icon tint, 5 title color, 6 subtitle color, 7 max width.
            a = super.getContext().obtainStyledAttributes(attrs, StyleableAttrs.IconButton);
            setLeftIconResource(a.getResourceId(2, 0));
            setRightIconResource(a.getResourceId(3, 0));
            setTitle(a.getString(0));
            setSubtitle(a.getString(1));
            setTitleTextColor(a.getColor(5, Color.BLACK));
            setSubtitleTextColor(a.getColor(6, Color.BLACK));
            // A missing max width yields -1, which onMeasure treats as no cap.
            setMaxWidth(a.getDimension(7, -1));
            // The tint defaults to black, so without the attribute both icons are painted black;
            // the background is left alone.
            applyColorFilter(a.getColor(4, Color.BLACK), false);
            a.recycle();
        }

        // getGravity exists from Jelly Bean; the text views adopt this layout's gravity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            title.setGravity(super.getGravity());
            subtitle.setGravity(super.getGravity());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            final int[] attrsArray = { R.attr.selectableItemBackground };
            a = super.getContext().obtainStyledAttributes(attrsArray);
            selectableBackground = a.getDrawable(0);
            a.recycle();

            if (selectableBackground !=  null) {
                // The callback routes the drawable's invalidations to this view, and
                // verifyDrawable must accept it for those redraws to happen.
                selectableBackground.setCallback(this);
                // The overlay is drawn in draw(), which a layout that will not draw skips.
                setWillNotDraw(false);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (selectableBackground != null) {
            // Copies states such as pressed and focused to the overlay, then redraws it.
            selectableBackground.setState(super.getDrawableState());
            invalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The overlay covers the whole view.
        if (selectableBackground != null)
            selectableBackground.setBounds(0, 0, w, h);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after the children so it appears on top of them.
        super.draw(canvas);
        if (selectableBackground != null)
            selectableBackground.draw(canvas);
    }

    @Override
    protected boolean verifyDrawable(Drawable drawable) {
        return super.verifyDrawable(drawable) || drawable == selectableBackground;
    }

    @Override @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState();
        if (selectableBackground != null)
            selectableBackground.jumpToCurrentState();
    }

    @Override @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void drawableHotspotChanged(float x, float y) {
        super.drawableHotspotChanged(x, y);
        // Passes the touch point to the overlay so effects such as ripples start there.
        if (selectableBackground != null)
            selectableBackground.setHotspot(x, y);
    }
}
