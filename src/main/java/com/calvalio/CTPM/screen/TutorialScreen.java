/*
 * Onboarding screen that cycles tutorial pages in a looping pager and asks the user to enable
 * location before moving on. Its look depends on locationEnabled, which locationReceiver
 * recomputes on every provider-change broadcast and on every onResume. refreshState then recolours
 * the screen and status bar and relabels the buttons, with separate layouts for when the
 * favorites-onboarding experiment is on and off. The action buttons either start the location
 * permission flow or post a BundleWithCode event for the next screen. Dismissing while location is
 * off shows a confirmation panel. onStart locks the orientation and registers the receiver, and
 * onStop undoes both in the reverse order.
 */
package com.calvalio.CTPM.screen;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.TutorialPagerAdapter;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.data.Experiments;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.ui.InfiniteScroll.HorizontalInfiniteCycleViewPager;
import com.calvalio.CTPM.ui.drawables.SelectionDotsDrawable;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.LocationTracker;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.TutorialPageListener;

public class TutorialScreen extends BaseFragment {
    @BindView(R.id.commute_linear)
    protected LinearLayout tutorialLinear;
    @BindView(R.id.confirmation_linear)
    protected LinearLayout confirmationLinear;
    @BindView(R.id.description_text)
    protected TextView descriptionText;
    @BindView(R.id.logo_image)
    protected ImageView logoImage;
    @BindView((R.id.pager))
    protected HorizontalInfiniteCycleViewPager pager;
    @BindView((R.id.pagination))
    protected ImageView pagination;
    @BindView(R.id.action_button)
    protected TextView actionButton;
    @BindView(R.id.dismiss_button)
    protected TextView dismissButton;
    @BindView((R.id.confirmation_action_button))
    protected TextView confirmationActionButton;
    @BindView((R.id.confirmation_dismiss_button))
    protected TextView confirmationDismissButton;
    protected SelectionDotsDrawable paginationDrawable;
    /**
     * The current theme colour, starting as primary; refreshState switches it with the location
     * state, and the layout background, pager cells and status bar all derive from it.
     */
    private int accentColor;
    private boolean locationEnabled;
    private int originalOrientation;
    private TutorialPagerAdapter pagerAdapter;
    /**
     * The intent is never read, which lets onResume call this directly with null.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Location counts as enabled when it is switched on and the permission check passes.
            locationEnabled = LocationTracker.isLocationEnabled(context)
                    && LocationTracker.checkPermission(context, false);
            // It is also treated as enabled once the stored "first_asked_to_enable_gps" flag is
            // false. For example, with location off and that flag stored as false, locationEnabled
            // is true. The default of true means a missing flag adds nothing.
            locationEnabled = locationEnabled || !context.getSharedPreferences("Transit", Context.MODE_PRIVATE).getBoolean("first_asked_to_enable_gps", true);
            refreshState();
        }
    };

    public TutorialScreen() {
        super(R.layout.screen_tutorial);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        paginationDrawable = new SelectionDotsDrawable(this.getContext());
        pagination.setImageDrawable(paginationDrawable);
        pagination.setVisibility(View.VISIBLE);

        accentColor = ContextCompat.getColor(super.getContext(), R.color.primary);

        pagerAdapter = new TutorialPagerAdapter(this.getContext(), accentColor, pager);

        // A white colour filter turns the button backgrounds white.
        actionButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        confirmationActionButton.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        pager.setAdapter(pagerAdapter);
        pager.setScrollDuration(500);
        pager.setMediumScaled(false);
        pager.setStandardViewPager(true);
        // Equal minimum and maximum scales of 1 keep every page at full size with no scale effect
        // between pages.
        pager.setMaxPageScale(1);
        pager.setMinPageScale(1);
        pager.setScrollDuration(200);
        pager.setInterpolator(new EaseInterpolator(EaseConst.SINE_OUT));

        TutorialPageListener pageListener = new TutorialPageListener(pager, pagerAdapter,
                paginationDrawable, descriptionText);
        // The first page is selected by hand so its description and dots are set before any
        // page-change event fires.
        pageListener.onPageSelected(0);
        pager.addOnPageChangeListener(pageListener);

        // Touches anywhere on the layout stop auto-scroll and are forwarded to the pager, so a
        // swipe outside the pager still turns pages. Returning true consumes the touch.
        tutorialLinear.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                pagerAdapter.setAutoScrollEnabled(false);
                pager.dispatchTouchEvent(motionEvent);
                return true;
            }
        });

        setupListeners();

        paginationDrawable.setSelection(pagerAdapter.getPageCount(), 0, -1);

        confirmationActionButton.setText(super.getString(R.string.tutorial_enable_location).toUpperCase());
        confirmationDismissButton.setText(super.getString(R.string.tutorial_im_sure_dont_allow).toUpperCase());

        StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_onboarding, R.string.stats_enter_location_onboarding);
    }

    @Override
    public int getStatusBarColor() {
        // The status bar uses accentColor blended with black at a 0.15 ratio, so it changes
        // whenever refreshState changes the accent.
        return MapIconRenderer.blendColors(accentColor, Color.BLACK, .15f);
    }

    @Override
    public void onStart() {
        // The current orientation is saved before it is locked, so onStop() can restore it.
        originalOrientation = super.getActivity().getRequestedOrientation();
        // The orientation is locked so it ignores the rotation sensor while this screen is
        // started.
        super.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        super.onStart();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // onStart() and onStop() must stay paired. Registering twice or unregistering without a
        // register throws.
        super.getContext().registerReceiver(locationReceiver, intentFilter);
    }

    @Override
    public void onResume() {
        // The buttons are re-enabled here, which undoes both the disable in onPause and the
        // disable done when the action button is tapped.
        actionButton.setEnabled(true);
        confirmationActionButton.setEnabled(true);
        super.onResume();
        // The state is recomputed on every resume, even without a broadcast, for example after the
        // user returns from a permission prompt.
        locationReceiver.onReceive(super.getContext(), null);
    }

    @Override
    public void onPause() {
        // Auto-scroll and the action buttons stay off while the screen is paused.
        pagerAdapter.setAutoScrollEnabled(false);
        actionButton.setEnabled(false);
        confirmationActionButton.setEnabled(false);
        super.onPause();
    }

    @Override
    public void onStop() {
        // This restores the orientation saved in onStart.
        super.getActivity().setRequestedOrientation(originalOrientation);
        super.onStop();
        super.getContext().unregisterReceiver(locationReceiver);
    }

    private void refreshState() {
        if (locationEnabled) {
            accentColor = ContextCompat.getColor(super.getContext(), R.color.tutorial_second_color);
            actionButton.setTextColor(ContextCompat.getColor(super.getContext(), R.color.tutorial_second_color));
            // With the experiment off, the action button offers to start using the app and the
            // dismiss button is hidden. With it on, the action button offers commute setup with
            // its drawables and padding cleared, and the dismiss button offers to start using the
            // app, tinted with the accent.
            if (!TransitLib.isExperimentActivated(Experiments.FAVORITES_ONBOARDING.getName())) {
                actionButton.setText(super.getString(R.string.tutorial_start_using, super.getString(R.string.app_name)).toUpperCase());
                dismissButton.setVisibility(View.INVISIBLE);
            } else {
                actionButton.setCompoundDrawables(null, null, null, null);
                actionButton.setCompoundDrawablePadding(0);
                actionButton.setPadding(0, 0, 0, 0);
                actionButton.setText(super.getString(R.string.tutorial_configure_commute).toUpperCase());
                actionButton.setVisibility(View.VISIBLE);
                dismissButton.setText(super.getString(R.string.tutorial_start_using, super.getString(R.string.app_name)).toUpperCase());
                dismissButton.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
            }

            // A confirmation panel still showing when location becomes enabled is faded away,
            // because it no longer applies.
            if (confirmationLinear.getVisibility() == View.VISIBLE) {
                hideConfirmation();
            }
        } else {
            accentColor = ContextCompat.getColor(super.getContext(), R.color.primary);
            actionButton.setTextColor(accentColor);
            actionButton.setText(super.getString(R.string.tutorial_enable_location).toUpperCase());
            actionButton.setVisibility(View.VISIBLE);
            dismissButton.getBackground().clearColorFilter();
            dismissButton.setText(super.getString(R.string.tutorial_dont_allow).toUpperCase());
            dismissButton.getBackground().setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }

        tutorialLinear.setBackgroundColor(accentColor);
        if (pagerAdapter != null) {
            pagerAdapter.setCellBackground(accentColor);
        }

        // Window.setStatusBarColor exists only from API 21 (Lollipop), so older devices keep their
        // status bar colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.getActivity().getWindow().setStatusBarColor(this.getStatusBarColor());
        }
    }

    private void setupListeners() {
        View.OnClickListener actionListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!locationEnabled) {
                    // Disabled until onResume() runs again, so a second tap cannot open a second
                    // permission prompt.
                    actionButton.setEnabled(false);
                    // When the check returns true, the activity's standard permission-result
                    // callback is invoked directly with a granted fine-location result.
                    if (LocationTracker.checkPermission(getActivity(), true)) {
                        getActivity().onRequestPermissionsResult(LocationTracker.PERMISSION_REQUEST_CODE,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                new int[]{PackageManager.PERMISSION_GRANTED});
                    }
                } else {
                    // With location enabled, the next screen is the nearby layout, or commute
                    // configuration when the experiment is on.
                    if (!TransitLib.isExperimentActivated(Experiments.FAVORITES_ONBOARDING.getName())) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
                    } else {
                        org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_commute_config));
                    }
                }
            }
        };

        actionButton.setOnClickListener(actionListener);
        // The confirmation panel's action button shares this listener, so enabling location from
        // the panel follows the same path.
        confirmationActionButton.setOnClickListener(actionListener);

        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With location off, dismissing asks for confirmation first. With location on, it
                // goes to the nearby screen and records the start-using event.
                if (!locationEnabled) {
                    showConfirmation();
                } else {
                    confirmationLinear.setVisibility(View.GONE);
                    org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
                    StatsTracker.getInstance(getContext())
                            .trackEvent(R.string.stats_onboarding, R.string.stats_start_using_transit);
                }
            }
        });

        // Confirming the dismissal skips enabling location and goes to the nearby screen.
        confirmationDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmationLinear.setVisibility(View.GONE);
                org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_nearby));
                StatsTracker.getInstance(getContext())
                        .trackEvent(R.string.stats_onboarding, R.string.stats_start_using_transit);
            }
        });
    }

    private void showConfirmation() {
        // INVISIBLE keeps the faded views' space in the layout, so the screen does not reflow
        // while the panel is shown.
        AnimationUtils2.fadeOutToVisibility(logoImage, 400, View.INVISIBLE);
        AnimationUtils2.fadeOutToVisibility(descriptionText, 400, View.INVISIBLE);
        AnimationUtils2.fadeOutToVisibility(actionButton, 400, View.INVISIBLE);
        AnimationUtils2.fadeOutToVisibility(dismissButton, 400, View.INVISIBLE);
        AnimationUtils2.fadeIn(confirmationLinear, 400);
    }

    private void hideConfirmation() {
        AnimationUtils2.fadeIn(logoImage, 400);
        AnimationUtils2.fadeIn(descriptionText, 400);
        // The dismiss button fades back only when the enabled state has not hidden it.
        AnimationUtils2.fadeIn(actionButton, 400);
        // This condition is the negation of the one in refreshState that hides the dismiss button,
        // which happens only when location is enabled and the experiment is off.
        if (!locationEnabled || TransitLib.isExperimentActivated(Experiments.FAVORITES_ONBOARDING.getName())) {
            AnimationUtils2.fadeIn(dismissButton, 400);
        }
        AnimationUtils2.fadeOut(confirmationLinear, 400);
    }

    @Override
    public boolean isRootScreen() {
        // As a side effect this hides a visible confirmation panel, and it returns true only in
        // that case.
        if (confirmationLinear.getVisibility() == View.VISIBLE) {
            hideConfirmation();
            return true;
        }
        return false;
    }
}
