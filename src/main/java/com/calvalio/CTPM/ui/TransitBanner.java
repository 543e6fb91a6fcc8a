/*
 * Shows one banner at a time in a strip that slides in from the top, fed by banner lists arriving
 * on the EventBus. While attached, and when updates are enabled, it registers for events and asks
 * TransitLib to refresh banners; each incoming list is stored by its version and scanned for the
 * first eligible banner. showBanner fills the views and slides the strip in, hide slides it out,
 * and both report the strip height through BannerSelected events. Ids of dismissed banners are
 * kept as a comma-separated string in the Transit preferences so they are skipped later.
 */
package com.calvalio.CTPM.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.BannerEvents;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.loader.ServiceAlertLoader;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.riding.BannerViewModel;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TransitBanner extends RelativeLayout implements View.OnClickListener {
    /**
     * Null accepts banners of every type; otherwise only banners of the matching type are
     * eligible.
     */
    private Banner.Type filter = null;
    private Banner currentBanner;
    private View.OnClickListener clickListener;
    /**
     * Banner arrays keyed by list version; a list arriving with a version already stored replaces
     * the earlier array.
     */
    private SparseArray<Banner[]> pendingBanners = new SparseArray<>();
    /**
     * Ids the user dismissed, held as strings; filled in init only outside edit mode.
     */
    private List<String> shownBannerIds;

    @BindView(R.id.banner_content)
    protected View content;
    @BindView(R.id.banner_image)
    protected ImageView image;
    @BindView(R.id.banner_image_spacer)
    protected ImageView spacer;
    @BindView(R.id.banner_title)
    protected TextView title;
    @BindView(R.id.banner_message)
    protected TextView message;
    @BindView(R.id.banner_dismiss)
    protected ImageButton dismiss;
    /**
     * Read on both attach and detach, so it must be set before the view is attached to change
     * event registration.
     */
    private boolean shouldUpdate = true;

    public TransitBanner(Context context) {
        super(context);
        init();
    }

    public TransitBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransitBanner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TransitBanner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public void setShouldUpdate(boolean shouldUpdate) {
        this.shouldUpdate = shouldUpdate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (!super.isInEditMode() && this.shouldUpdate) {
            org.greenrobot.eventbus.EventBus.getDefault().register(this);
            TransitLib.updateBanners();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (!super.isInEditMode() && this.shouldUpdate) {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Reports the new height so listeners can make room for the strip whenever its size changes,
     * including the first layout after a banner appears.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        org.greenrobot.eventbus.EventBus.getDefault().post(new BannerEvents.BannerSelected(h));
    }

    public void setFilter(Banner.Type type) {
        this.filter = type;
    }

    @Override
    public void onClick(View v) {
        if (this.clickListener != null) {
            this.clickListener.onClick(v);
        }
    }

    /**
     * The dismissal side effect depends on the type: riding-mode banners post RidingResumed,
     * global alerts are marked read, and other banners with a positive id are recorded so
     * isEligible rejects them from then on.
     */
    @OnClick(R.id.banner_dismiss)
    public void onDismissClick(View v) {
        if (this.currentBanner != null) {
            if (this.currentBanner.type == Banner.Type.RIDING_MODE) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new RidingEvents.RidingResumed());
            } else if (this.currentBanner.type == Banner.Type.GLOBAL_SERVICE_ALERT){
                ServiceAlertLoader.markGlobalAlertsAsRead();
            } else if (this.currentBanner.id > 0) {
                shownBannerIds.add(String.valueOf(currentBanner.id));
                saveShownBanners();
            }
        }

        hide();
        // size() counts stored versions, not banners. The 250 ms delay is longer than the 200 ms
        // slide-out, so the strip is GONE by then and showBanner's isShowing check lets the next
        // banner through.
        if (this.pendingBanners != null && this.pendingBanners.size() > 1) {
            super.postDelayed(new Runnable() {
                public void run() {
                    showNextBanner();
                }
            }, 250L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBannerChanged(BannerEvents.BannerList banners) {
        // The list is stored before scanning, so its banners stay available to showNextBanner
        // after a later dismissal.
        this.pendingBanners.put(banners.version, banners.banners);
        showNextBanner();
    }

    private void showNextBanner() {
        boolean pending = false;

        // Lists are visited in ascending version order. The break only leaves the current list, so
        // each list offers its first eligible banner, but once one is shown the strip is visible
        // and showBanner ignores the rest.
        for (int j = 0; j < this.pendingBanners.size(); ++j) {
            for (Banner banner : this.pendingBanners.valueAt(j)) {
                pending = true;
                if (this.isEligible(banner)) {
                    showBanner(banner);
                    break;
                }
            }
        }

        // Hides only when every stored list is empty; banners that exist but are all ineligible
        // leave the strip as it is.
        if (!pending) {
            hide();
        }
    }

    public boolean isShowing() {
        return super.getVisibility() == View.VISIBLE;
    }

    public void showBanner(Banner banner) {
        // Does nothing while the strip is visible, including during the hide animation, which sets
        // GONE only when it ends.
        if (!this.isShowing() && (this.currentBanner == null || !this.currentBanner.isMoreImportant(banner))) {
            this.currentBanner = banner;

            if (!NumberFormatUtils.isEmpty(banner.title)) {
                RichTextUtils.setMarkupText(banner.title, this.title);
                this.title.setVisibility(VISIBLE);
            } else {
                this.title.setVisibility(GONE);
            }

            if (!NumberFormatUtils.isEmpty(banner.message)) {
                RichTextUtils.setMarkupText(banner.message, this.message);
                this.message.setVisibility(VISIBLE);
            } else {
                this.message.setVisibility(GONE);
            }

            this.setImage(banner.image);
            this.setTextColor(banner.textColor);
            this.setBackground(banner.color);
            // A URL takes precedence over the banner's own click listener.
            if (!NumberFormatUtils.isEmpty(banner.url)) {
                this.setUrlClickListener(banner.url);
            } else {
                this.clickListener = banner.onClickListener;
            }

            // The dismiss button appears for banners with a positive id, or for a BannerViewModel
            // marked dismissable.
            if (banner.id <= 0 && (!(banner instanceof BannerViewModel) || !((BannerViewModel) banner).isDismissable)) {
                this.dismiss.setVisibility(GONE);
            } else {
                this.dismiss.setVisibility(VISIBLE);
            }

            // Before the first layout the height is zero, so the view is measured to learn how far
            // above the edge the slide must start.
            int height = super.getHeight();
            if (height == 0) {
                super.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                height = super.getMeasuredHeight();
            }

            // Start above the top edge and slide down into place
            ViewCompat.setTranslationY(this, -height);

            ViewCompat.animate(this)
                .translationY(0.0f)
                .setDuration(200)
                .start();

            super.setVisibility(VISIBLE);

            // When the view is not yet laid out, the height is reported later by onSizeChanged
            // instead.
            if (super.getHeight() != 0) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new BannerEvents.BannerSelected(super.getHeight()));
            }

        }
    }

    /**
     * A visible strip with no current banner is hidden whatever type is passed.
     */
    public void hideForType(Banner.Type type) {
        if (this.isShowing() && (currentBanner == null || this.currentBanner.type == type)) {
            this.hide();
        }
    }

    public void hide() {
        // The same measuring fallback as in showBanner gives the distance to slide up when the
        // view has no laid-out height.
        int height = super.getHeight();
        if (height == 0) {
            super.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            height = super.getMeasuredHeight();
        }

        ViewCompat.animate(this)
            .translationY(-height)
            .setDuration(200)
            .withEndAction(new Runnable() {
                public void run() {
                    setVisibility(GONE);
                }
            }).start();

        // State is cleared and a height of 0 is posted at once, while the strip stays VISIBLE
        // until the 200 ms slide-up ends and sets it GONE.
        currentBanner = null;
        clickListener = null;
        org.greenrobot.eventbus.EventBus.getDefault().post(new BannerEvents.BannerSelected(0));
    }

    private void init() {
        // The layout is inflated into this view before binding, since Butter Knife looks the bound
        // views up among its children.
        inflate(super.getContext(), R.layout.transit_banner, this);
        ButterKnife.bind(this);
        // Clicks anywhere on the strip go through onClick to the current banner's listener, which
        // hide clears.
        super.setOnClickListener(this);
        super.setClipToPadding(false);

        if (!isInEditMode()) {
            SharedPreferences prefs = super.getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE);
            // Stored ids are split on commas, so "12,40" becomes "12" and "40".
            String[] shown = prefs.getString("shownBanners", "").split(",");
            shownBannerIds = new ArrayList<>(shown.length);
            Collections.addAll(shownBannerIds, shown);
        }
    }

    private void setBackground(int color) {
        this.content.setBackgroundColor(color);
    }

    private void setTextColor(int color) {
        this.title.setTextColor(color);
        this.message.setTextColor(color);
        // The icon and dismiss button are tinted with the text color so every foreground element
        // matches.
        this.image.setColorFilter(color);
        this.dismiss.setColorFilter(color);
    }

    private void setImage(String image) {
        if (!NumberFormatUtils.isEmpty(image)) {
            this.image.setVisibility(VISIBLE);
            // The spacer receives the same bitmap but stays invisible, so it takes up the image's
            // size without drawing it.
            this.spacer.setVisibility(INVISIBLE);
            RouteImageUtility.loadImage(super.getContext(), image, RouteImageUtility.RouteImageType.OTHER, false, 1f, new Loader.OnLoadCompleteListener<Bitmap>() {
                @Override
                public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                    // A null result leaves whatever bitmap the views already held.
                    if (bitmap != null) {
                        TransitBanner.this.image.setImageBitmap(bitmap);
                        TransitBanner.this.spacer.setImageBitmap(bitmap);
                    }
                }
            });
        } else {
            this.image.setVisibility(GONE);
            this.spacer.setVisibility(GONE);
        }
    }

    private void setUrlClickListener(final String url) {
        // A click posts the URL with a null title for the web view screen; the URL is checked
        // again at click time.
        this.clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (!NumberFormatUtils.isEmpty(url)) {
                    Bundle data = new Bundle();
                    data.putString("url", url);
                    data.putString("title", null);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, data));
                }
            }
        };
    }

    // A banner qualifies if it passes the type filter, does not yield to the current one and was not dismissed before
    private boolean isEligible(Banner banner) {
        // Ids are compared as strings, the same form in which they are stored and persisted.
        if ((this.filter == null || this.filter == banner.type) && (this.currentBanner == null || !this.currentBanner.isMoreImportant(banner))) {
            for (String shown : shownBannerIds) {
                if (shown.equals(String.valueOf(banner.id))) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private void saveShownBanners() {
        // Joins the ids with commas, so "12" and "40" give "12,40", the format init splits; apply
        // writes the preference asynchronously.
        StringBuilder shown = new StringBuilder();
        boolean first = true;
        for (String id : shownBannerIds) {
            if (!first) {
                shown.append(",");
            }
            shown.append(id);
            first = false;
        }

        super.getContext().getSharedPreferences("Transit", Context.MODE_PRIVATE).edit().putString("shownBanners", shown.toString()).apply();
    }
}
