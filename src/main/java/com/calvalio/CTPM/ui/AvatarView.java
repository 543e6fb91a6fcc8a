/*
 * Shows a circular avatar image with a smaller circular badge image, both inflated from a layout
 * into this frame. Every constructor calls init, which inflates the two child views. When XML
 * attributes are given, init also applies sizes, a margin, badge padding and a badge background
 * tint from them. The setters return this so calls can be chained. URL images are loaded
 * asynchronously with Picasso through CircleTransformation, and a null badge URL hides the badge
 * instead of loading it.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.res.StyleableAttrs;

public class AvatarView extends FrameLayout {

    /**
     * Child views looked up in the inflated layout; init sets both before any setter can use them.
     */
    private ImageView avatarImage;
    private ImageView badgeImage;

    public AvatarView(Context context) {
        this(context, null);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * This constructor is available only from API 21, hence the TargetApi annotation; it shares
     * init with the others.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // Inflating with this as root attaches the layout's children directly to this FrameLayout,
        // so the lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.avatar_view, this);
        this.avatarImage = (ImageView) findViewById(R.id.av_avatar);
        this.badgeImage = (ImageView) findViewById(R.id.av_badge);

        // Without attributes, as in the one-argument constructor, the sizes and badge colour stay
        // as the layout defines them.
        if (attrs != null) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            TypedArray attributes = context.obtainStyledAttributes(attrs, StyleableAttrs.AvatarView);

            // Attribute indices follow StyleableAttrs.AvatarView. The dp defaults are converted to
            // pixels for this display, e.g. 26dp at density 2.0 gives 52px.
            int avatarSize = attributes.getDimensionPixelSize(0,
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 26, dm)));

            int badgeSize = attributes.getDimensionPixelSize(1,
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, dm)));

            int margin = attributes.getDimensionPixelSize(2,
                    Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, dm)));

            // This default of 1 is in raw pixels, unlike the dp-based defaults above.
            int badgePadding = attributes.getDimensionPixelSize(3, 1);

            int badgeColor = attributes.getColor(4, -1);

            // The cast to FrameLayout.LayoutParams holds because the inflated children are direct
            // children of this FrameLayout.
            LayoutParams avatarParams = (LayoutParams) avatarImage.getLayoutParams();
            avatarParams.width = avatarSize;
            avatarParams.height = avatarSize;
            avatarParams.leftMargin = margin;
            avatarParams.topMargin = margin;
            avatarParams.rightMargin = margin;
            avatarParams.bottomMargin = margin;
            avatarImage.setLayoutParams(avatarParams);

            LayoutParams badgeParams = (LayoutParams) badgeImage.getLayoutParams();
            badgeParams.width = badgeSize;
            badgeParams.height = badgeSize;
            badgeImage.setLayoutParams(badgeParams);

            badgeImage.setPadding(badgePadding, badgePadding, badgePadding, badgePadding);
            // Tints the badge's background drawable with SRC_ATOP, so the badge view needs a
            // background in the layout.
            badgeImage.getBackground().setColorFilter(badgeColor, PorterDuff.Mode.SRC_ATOP);

            // The TypedArray must be recycled once all values are read.
            attributes.recycle();
        }
    }

    public AvatarView setAvatarUrl(String url) {
        Picasso.with(getContext())
                .load(url)
                .transform(new CircleTransformation())
                .into(avatarImage);
        return this;
    }

    public AvatarView setAvatarResource(int resId) {
        avatarImage.setImageResource(resId);
        return this;
    }

    /**
     * A null URL hides the badge with GONE, so it takes no space. A non-null URL shows the badge
     * at once, while its image is still loading.
     */
    public AvatarView setBadgeUrl(String url) {
        if (url != null) {
            Picasso.with(getContext())
                    .load(url)
                    .transform(new CircleTransformation())
                    .into(badgeImage);
            badgeImage.setVisibility(View.VISIBLE);
        } else {
            badgeImage.setVisibility(View.GONE);
        }
        return this;
    }

}
