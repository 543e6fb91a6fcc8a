/*
 * Lays a list over a map view so that a transparent header row at the top of the list reveals the
 * map behind it and passes touches to it. setMapView, setMap and optionally
 * setCurrentLocationButton supply the views it moves; once the map is set, each scroll callback
 * slides the map up by half the scrolled header amount and pads the map to match. dispatchDraw
 * paints the list's own background only below the header's current bottom edge, with a thin shadow
 * line at that edge.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.calvalio.CTPM.util.DimensionUtils;

public class HybridListView extends ListView implements View.OnTouchListener, AbsListView.OnScrollListener {
    /**
     * Must be set before setMap, because once map is non-null onScroll and onTouch use this view
     * without a null check.
     */
    private View mapView;
    private View headerView;
    private View currentLocationButton;
    private GoogleMap map;

    private Paint headerShadowPaint;
    /**
     * Pixels per dp, set in init; 1 until then.
     */
    private float density = 1;
    /**
     * The background from the layout or style, removed from the view in init and painted by
     * dispatchDraw only below the header.
     */
    private Drawable originalBackground;
    /**
     * Listener given by callers through the overridden setOnScrollListener; the list stays its own
     * scroll listener and forwards every callback here.
     */
    private AbsListView.OnScrollListener userScrollListener;

    public HybridListView(Context context) {
        super(context);
        init();
    }

    public HybridListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HybridListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public HybridListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setMapView(View mapView) {
        this.mapView = mapView;
    }

    public void setCurrentLocationButton(View currentLocationButton) {
        this.currentLocationButton = currentLocationButton;
    }

    public void setMap(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (userScrollListener != null)
            userScrollListener.onScrollStateChanged(view, scrollState);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (userScrollListener != null) {
            userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (map != null) {
            // Pixels of the header scrolled out of view, capped at the header height; e.g. header
            // 600 and scroll 200 give 200, moving the map up by 100 for a half-speed parallax.
            int headerHeight = Math.min(headerView.getHeight(), getRealScrollY());
            translateView(mapView, -headerHeight / 2);
            // Height of the list area below the header while unscrolled, the part of the map the
            // rows can cover.
            int bottomPadding = super.getHeight() - headerView.getHeight();
            int topMargin = ((MarginLayoutParams) super.getLayoutParams()).topMargin;
            // Part of the map view lying above the list; the list's layout params must carry
            // margins for this cast.
            int topPadding = mapView.getHeight() - super.getMeasuredHeight() - topMargin;
            // Both paddings add half the scrolled amount to offset the map's half-speed upward
            // shift.
            map.setPadding(0, topPadding + headerHeight / 2, 0, bottomPadding + headerHeight / 2);
            // The button moves up with the header's bottom edge: by the scrolled amount plus the
            // list area below the header.
            if (currentLocationButton != null) translateView(currentLocationButton, -(headerHeight + bottomPadding));
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (map != null) {
            int[] mapLocation = new int[2];
            int[] headerLocation = new int[2];
            mapView.getLocationOnScreen(mapLocation);
            headerView.getLocationOnScreen(headerLocation);
            // Adding the header's screen Y minus the map's screen Y turns header-local coordinates
            // into map-local ones; e.g. header at 300 and map at 100 shift the event down by 200.
            event.offsetLocation(0, headerLocation[1] - mapLocation[1]);
            mapView.dispatchTouchEvent(event);
        }
        // Always consumes the event, even when no map is set.
        return true;
    }

    private void init() {
        density = DimensionUtils.dpToPx(1, super.getResources());
        originalBackground = super.getBackground();
        // Clearing the view's own background lets the map show through the header area;
        // dispatchDraw repaints the saved drawable below it.
        super.setBackgroundResource(0);
        headerView = new View(super.getContext());
        headerView.setClickable(true);
        // Provisional height; onMeasure replaces it on every measure pass.
        headerView.setMinimumHeight((int) (100 * density));
        headerView.setOnTouchListener(this);
        super.setHeaderDividersEnabled(false);
        super.addHeaderView(headerView);
        // Goes to the superclass directly, because this class's setOnScrollListener only stores a
        // caller's listener.
        super.setOnScrollListener(this);

        headerShadowPaint = new Paint();
        headerShadowPaint.setColor(0x40000000);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int orientation = getResources().getConfiguration().orientation;

        if (headerView != null) {
            // Portrait: header is the measured height minus 125 dp, with a 150 dp top margin;
            // landscape uses 20 dp and 50 dp.
            float deflationValue = 125;
            int margin = 150;

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                deflationValue = 20;
                margin = 50;
            }

            int height = (int) (super.getMeasuredHeight() - deflationValue * density);
            int maxHeight = (int) (super.getMeasuredHeight() * 0.66);
            // Capped at 66% of the list's height; e.g. 1000 px tall at density 2 gives min(1000 -
            // 250, 660) = 660 px.
            height = Math.min(height, maxHeight);
            int topMargin = (int) (margin * density);

            // Requires a RelativeLayout parent; the margin is rewritten only when the list already
            // has a positive top margin.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
            if (lp.topMargin > 0) {
                lp.setMargins(0, topMargin, 0, 0);
                setLayoutParams(lp);
            }
            headerView.setMinimumHeight(height);
        }
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        userScrollListener = l;
    }

    /**
     * Estimates total scrolled pixels from the first visible child, assuming every row below the
     * header has that child's height. Position 0 is the header, so only its hidden part counts;
     * e.g. position 3, row height 80, top -20, header 660 gives 20 + 660 + 2 * 80 = 840.
     */
    public int getRealScrollY() {
        View c = HybridListView.super.getChildAt(0); //this is the first visible row
        int scrollY = 0;
        if (c != null) {
            int firstVisiblePosition = HybridListView.super.getFirstVisiblePosition();
            scrollY = -c.getTop();
            if (firstVisiblePosition >= 1) {
                scrollY += headerView.getHeight();
                scrollY += (firstVisiblePosition - 1) * c.getHeight();
            }
            else {
                scrollY += firstVisiblePosition * c.getHeight();
            }
        }
        return scrollY;
    }

    public int getHeaderHeight() {
        return headerView != null? headerView.getHeight(): 0;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The header's bottom edge on screen is its height minus the scroll, clamped at 0 once it
        // has scrolled off.
        int maxHeight = headerView.getHeight();

        if (originalBackground != null) {
            canvas.save();
            // Newer versions bound the drawable to the area below the header; older ones clip the
            // canvas there instead.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
                originalBackground.setBounds(0, Math.max(0, maxHeight - getRealScrollY()), canvas.getWidth(), canvas.getHeight());
            else
                canvas.clipRect(0, Math.max(0, maxHeight - getRealScrollY()), canvas.getWidth(), canvas.getHeight());
            originalBackground.draw(canvas);
            canvas.restore();
        }

        // Rows draw over the background, and the shadow is drawn after them so it lies on top.
        super.dispatchDraw(canvas);

        int y = Math.max(0, maxHeight - getRealScrollY());
        canvas.drawRect(0, y, canvas.getWidth(), y + density, headerShadowPaint);
    }

    @Override
    public int getHeaderViewsCount() {
        // Reports zero header views while the list's item count is zero, even though the header
        // view is always added.
        return super.getCount() == 0? 0: super.getHeaderViewsCount();
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return 0.0f;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (headerView != null) {
            Rect rect = new Rect();
            headerView.getHitRect(rect);
            // The hit rect is in this list's coordinates, like the event; not intercepting here
            // lets the header's touch listener forward whole drags to the map instead of the list
            // scrolling.
            if (rect.contains((int) ev.getX(), (int) ev.getY())) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void translateView(View view, float translateY) {
        // Translation properties exist from Honeycomb; older versions hold the offset with a
        // zero-length animation that keeps its end state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            view.setTranslationY(translateY);
        }
        else {
            TranslateAnimation tAnim = new TranslateAnimation(0, 0, translateY, translateY);
            tAnim.setDuration(0);
            tAnim.setFillAfter(true);
            view.startAnimation(tAnim);
        }
    }
}
