/*
 * Draws a tutorial panel made of a page-dot route image, the man image, an end point pin, two
 * lines, a speech bubble with a go badge and a user position marker. init inflates the layout,
 * binds the views, sets default icons and colors and starts an asynchronous image load that later
 * swaps the marker for a vehicle icon. setBackgroundColor recolors the parts with one of two
 * palettes, and showStep reveals the marker and bubble when the tutorial reaches step 2. The
 * lineColor field set in init is the dot color reused by every later recoloring.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.model.cpp.VehicleLocation;
import com.calvalio.CTPM.ui.drawables.PageDotsDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.PinIcons;
import com.calvalio.CTPM.util.RouteImageUtility;

public class GoModeCellFrame extends LinearLayout {

    @BindView(R.id.end_point_image) protected ImageView endPointImage;
    @BindView(R.id.route_image) protected ImageView routeImage;
    @BindView(R.id.man_image) protected ImageView manImage;
    @BindView(R.id.user_position_frame) protected FrameLayout userPositionFrame;
    @BindView(R.id.user_position_image) protected ImageView userPositionImage;
    @BindView(R.id.bubble_frame) protected FrameLayout bubbleFrame;
    @BindView(R.id.walk_line_view) protected View walkLineView;
    @BindView(R.id.end_line_view) protected View endLineView;
    @BindView(R.id.bubble_text) protected TextView bubbleText;
    @BindView(R.id.bubble_go_frame) protected FrameLayout bubbleGoFrame;
    @BindView(R.id.bubble_go_image) protected ImageView bubbleGoImage;

    private int lineColor;

    public GoModeCellFrame(Context context) {
        super(context);
        init();
    }

    public void init() {
        // Calls go to super so the frame is always a centered vertical stack.
        super.setGravity(Gravity.CENTER);
        super.setOrientation(VERTICAL);

        // 28 dp converted to pixels for the current display and used on all four sides.
        int padding = DimensionUtils.dpToPxInt(28, getContext());
        super.setPadding(padding, padding, padding, padding);

        // In the layout editor preview nothing is inflated or bound, so the preview shows only the
        // padded empty layout.
        if (!isInEditMode()) {
            LayoutInflater.from(getContext()).inflate(R.layout.cell_tutorial_gomode, this);

            ButterKnife.bind(this);

            Bitmap icon = MapIconRenderer.createSmallPinIcon(getContext(), "pin-location-small-icon-generic", -12296369);
            endPointImage.setImageBitmap(icon);
            // The marker stays hidden until showStep(2) calls showUserPosition.
            userPositionFrame.setVisibility(GONE);

            // Placeholder marker, kept if the image load below returns null.
            userPositionImage.setImageBitmap(PinIcons.createMarkerBitmap(-12680457, getContext()));

            // SRC_ATOP paints white only where the background already has pixels, so its shape is
            // kept.
            bubbleGoFrame.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

            // Set before the dots drawable below reads it, and read again by every applyColors
            // call.
            lineColor = -419430401;

            PageDotsDrawable pageDotsDrawable = new PageDotsDrawable(getContext());
            pageDotsDrawable.setDotColor(lineColor);
            pageDotsDrawable.setInnerColor(ContextCompat.getColor(getContext(), R.color.primary));
            pageDotsDrawable.setDotCount(4);

            routeImage.setImageDrawable(pageDotsDrawable);

            // The callback arrives later, possibly after setBackgroundColor or showStep have
            // already run; it only replaces the marker bitmap.
            RouteImageUtility.loadImage(getContext(), "bus-new", RouteImageUtility.RouteImageType.OTHER, false, 1.0f, new Loader.OnLoadCompleteListener<Bitmap>() {
                @Override
                public void onLoadComplete(Loader<Bitmap> loader, Bitmap response) {
                    if (response != null) {
                        BitmapDrawable routeDrawable = new BitmapDrawable(getResources(), response);
                        userPositionImage.setImageBitmap(MapIconRenderer.createVehicleIcon(routeDrawable, Color.parseColor("#1A86FD"), VehicleLocation.SourceType.GPS, getContext()));
                    }
                }
            });
        }
    }

    /**
     * Shifts the marker right by the route image's current width, so it must run after layout;
     * before layout getWidth is 0 and the marker sits at the left edge.
     */
    private void showUserPosition(boolean animation) {
        userPositionFrame.setVisibility(VISIBLE);

        // The cast requires the frame's parent to supply margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) userPositionFrame.getLayoutParams();
        params.leftMargin = routeImage.getWidth();
        userPositionFrame.setLayoutParams(params);

        showBubbleGoFrame();
        showBubbleText(R.string.go_onboarding_bubble_location, animation);
    }

    @Override
    public void setBackgroundColor(int color) {
        // Exactly one background value selects the first palette and every other value selects the
        // second; in both branches the background is set before the parts are recolored.
        if (color == -13585050) {
            super.setBackgroundColor(color);
            applyColors(color, -12296369, -14516665, -14249646);
        } else {
            super.setBackgroundColor(color);
            applyColors(color, -14530690, -12300449, -14265711);
        }
    }

    /**
     * The lineColor parameter shadows the field: the walk and end lines use the parameter, while
     * the dots keep the field value set in init.
     */
    private void applyColors(int innerColor, int lineColor, int manColor, int bubbleColor) {
        // mutate gives this view its own drawable state, so the tint is not shared with other
        // views using the same resource.
        manImage.getDrawable().mutate();
        manImage.setColorFilter(manColor);

        Bitmap icon = MapIconRenderer.createSmallPinIcon(getContext(), "pin-location-small-icon-generic", manColor);
        endPointImage.setImageBitmap(icon);

        walkLineView.setBackgroundColor(lineColor);
        endLineView.setBackgroundColor(lineColor);

        // A fresh dots drawable is built on every call, with the background color as its inner
        // color.
        PageDotsDrawable pageDotsDrawable = new PageDotsDrawable(getContext());
        pageDotsDrawable.setDotColor(this.lineColor);
        pageDotsDrawable.setInnerColor(innerColor);
        pageDotsDrawable.setDotCount(4);

        routeImage.setImageDrawable(pageDotsDrawable);

        bubbleFrame.getBackground().setColorFilter(bubbleColor, PorterDuff.Mode.SRC_ATOP);
        // The go image takes the background color, so it matches the panel behind the bubble.
        bubbleGoImage.setColorFilter(innerColor);
    }

    private void showBubbleGoFrame() {
        bubbleGoFrame.setVisibility(VISIBLE);
    }

    private void showBubbleText(int textId, boolean animation) {
        bubbleText.setText(textId);

        if (animation) {
            // Measuring first makes the bubble's width known, which the scale animation uses as
            // its pivot.
            bubbleFrame.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Grow from top right
            ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, bubbleFrame.getMeasuredWidth(), 0);
            // BACK_OUT lets the bubble grow slightly past full size before settling.
            scaleAnimation.setInterpolator(new EaseInterpolator(EaseConst.BACK_OUT));
            scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The bubble becomes visible only as the animation starts, so it never flashes
                    // at full size beforehand.
                    bubbleFrame.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
            alphaAnimation.setInterpolator(new EaseInterpolator(EaseConst.LINEAR));

            // Both animations start together, so the bubble is fully opaque after 400 ms while it
            // is still growing until 600 ms.
            scaleAnimation.setDuration(600);
            alphaAnimation.setDuration(400);

            // false keeps each child's own interpolator instead of imposing a shared one.
            AnimationSet animationSet = new AnimationSet(false);
            animationSet.addAnimation(scaleAnimation);
            animationSet.addAnimation(alphaAnimation);

            bubbleFrame.startAnimation(animationSet);
        } else {
            bubbleFrame.setVisibility(VISIBLE);
        }
    }

    /**
     * Only step 2 has an effect and every other value is ignored; calling it again repeats the
     * margin update and the bubble animation.
     */
    public void showStep(int step, boolean animation) {
        switch (step) {
            case 2:
                showUserPosition(animation);
                break;
        }
    }
}
