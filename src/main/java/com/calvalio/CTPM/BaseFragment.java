/*
 * Common base for the app's screens. It inflates one layout per fragment instance and caches it,
 * binds views, and makes a toolbar in that layout the action bar. It also sets the action bar's
 * title and up button from a title resource id. onStart registers with the default EventBus and
 * onStop unregisters, so a subclass's @Subscribe methods receive events only while the fragment is
 * started. On resume it colours the status bar and hides the keyboard, and helpers let subclasses
 * tint toolbar icons after layout and show or hide a ProgressDrawable spinner.
 */
package com.calvalio.CTPM;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import butterknife.ButterKnife;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.screen.NearbyScreen;
import com.calvalio.CTPM.screen.RoutingScreen;
import com.calvalio.CTPM.screen.WebViewScreen;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public abstract class BaseFragment extends Fragment {
    /**
     * Set on the first onStart, so the screen is reported to StatsTracker once per fragment
     * instance rather than on every restart.
     */
    private boolean hasStarted;
    private int layoutResId;
    /**
     * Title mode: -1 hides the title, 0 shows an empty title with the up button, and any other
     * value is a string resource shown as the title.
     */
    private int titleResId;
    /**
     * Kept across onCreateView calls, so a later call returns the same view with its state instead
     * of inflating again.
     */
    private View rootView;

    /**
     * Android re-creates fragments through a public no-argument constructor; this one leaves both
     * resource ids at 0.
     */
    public BaseFragment() {
    }

    public BaseFragment(int layoutResId) {
        this(layoutResId, 0);
    }

    public BaseFragment(int layoutResId, int titleResId) {
        this.layoutResId = layoutResId;
        this.titleResId = titleResId;
    }

    public int getLayoutResId() {
        return layoutResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Adding a view that still has a parent throws IllegalStateException, so the cached view
        // must leave its old container before it is returned for the new one.
        if(rootView != null) {
            // Do not inflate the layout again.
            // Detach the cached view from its previous parent.
            if(rootView.getParent() != null && rootView.getParent() instanceof ViewGroup) {
                ((ViewGroup)rootView.getParent()).removeView(rootView);
            }
        } else {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            rootView = inflater.inflate(layoutResId, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, including the reused rootView, so bindings are refreshed
        // for each view lifecycle.
        ButterKnife.bind(this, view);
        // A layout without R.id.toolbar keeps the activity's current action bar; with one, the
        // host must be a TransitActivity or the cast throws.
        Toolbar mToolbar = ButterKnife.findById(view, R.id.toolbar);
        if (mToolbar != null)
            ((TransitActivity) super.getActivity()).setSupportActionBar(mToolbar);
    }

    //this is required to prevent crashing when the eventbus is called on a non subscribed classed but calls a listener
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNullSubscribe(BundleEvents.Cancelled e) {
        //left empty intentionally
    }

    /**
     * Registers with the event bus on start; onStop() unregisters, so the two must stay paired.
     */
    @Override
    public void onStart() {
        super.onStart();
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // The host must be an AppCompatActivity. WebViewScreen leaves the action bar untouched.
        android.support.v7.app.ActionBar mActionBar = ((android.support.v7.app.AppCompatActivity) super.getActivity()).getSupportActionBar();
        if(mActionBar != null && !(this instanceof WebViewScreen)) {
            if (titleResId != -1) {
                mActionBar.setDisplayShowTitleEnabled(true);
                if (titleResId != 0)
                    mActionBar.setTitle(titleResId);
                else
                    mActionBar.setTitle("");
                mActionBar.setDisplayHomeAsUpEnabled(true);
            } else {
                mActionBar.setDisplayShowTitleEnabled(false);
                // When the title is hidden, NearbyScreen is the only screen here that gets no home
                // or up button.
                boolean showIcon = !(this instanceof NearbyScreen);
                mActionBar.setDisplayHomeAsUpEnabled(showIcon);
                mActionBar.setHomeButtonEnabled(showIcon);
            }
        }
        // RoutingScreen is never tracked here; for other screens, layoutResId is the screen id
        // sent to StatsTracker.
        if (!(this instanceof RoutingScreen) && !hasStarted) {
            hasStarted = true;
            StatsTracker.getInstance(super.getActivity()).trackScreen(layoutResId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            super.getActivity().getWindow().setStatusBarColor(getStatusBarColor());
        if (!(this instanceof RoutingScreen))
           hideKeyboardFor(super.getView());
    }

    @Override
    public void onStop() {
        // Pairs with the register call in onStart; otherwise the default bus keeps a reference to
        // the fragment, and the next onStart would register it a second time.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public boolean isRootScreen() {
        return false;
    }

    public int getStatusBarColor() {
        // An API endpoint whose URL contains "staging" uses tutorial_second_color instead of
        // primary_dark.
        return TransitLib.getApiEndpoint().contains("staging") ? android.support.v4.content.ContextCompat.getColor(super.getContext(), R.color.tutorial_second_color) : android.support.v4.content.ContextCompat.getColor(super.getContext(), R.color.primary_dark);
    }

    /**
     * Does nothing once getActivity() is null, as after detaching; otherwise it calls the static
     * TransitActivity helper.
     */
    public void hideKeyboardFor(View view) {
        if (super.getActivity() != null) {
            TransitActivity mTransitActivity = (TransitActivity) super.getActivity();
            TransitActivity.hideKeyboard(view);
        }
    }

    public void showKeyboardFor(View view) {
        if (super.getActivity() != null) {
            TransitActivity mTransitActivity = (TransitActivity) super.getActivity();
            TransitActivity.showKeyboard(view);
        }
    }

    public android.support.v7.app.ActionBar getActionBarCompat() {
        return ((TransitActivity) super.getActivity()).getSupportActionBar();
    }


    // Tints the toolbar's overflow and up icons once they have been laid out
    public void tintToolbarIcons(final Toolbar toolbar, final int color) {
        // The overflow and up buttons are found by these AppCompat content descriptions.
        final String overflowDescription = getString(R.string.abc_action_menu_overflow_description);
        final String upDescription = getString(R.string.abc_action_bar_up_description);
        final ViewTreeObserver viewTreeObserver = toolbar.getViewTreeObserver();
        // Runs after every layout pass. The up icon is searched for only after the overflow icon
        // is found, and the listener removes itself only when both are tinted; a toolbar that
        // never shows both keeps the listener.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                List<View> views = new ArrayList<>();
                findViewsByDescription(views, toolbar, overflowDescription);
                if(!views.isEmpty()) {
                    ((ImageView)views.get(0)).setColorFilter(color);
                    views.clear();
                    findViewsByDescription(views, toolbar, upDescription);
                    if(!views.isEmpty()) {
                        ((ImageView)views.get(0)).setColorFilter(color);
                        // removeGlobalOnLayoutListener is the name of the same call before API 16.
                        if (viewTreeObserver.isAlive()) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ) {
                                viewTreeObserver.removeGlobalOnLayoutListener(this);
                            } else {
                                viewTreeObserver.removeOnGlobalLayoutListener(this);
                            }
                        }
                    }
                }

            }
        });
    }


    /**
     * Does nothing below API 14. The drawable must be null or a ProgressDrawable, or the cast
     * throws; the spinner is created on first show and reused afterwards, and hiding only stops
     * it.
     */
    protected void setProgressVisible(ImageView progressView, boolean isProgressVisible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ProgressDrawable progress = (ProgressDrawable) progressView.getDrawable();
            if (isProgressVisible) {
                if (progress == null) {
                    float progressWidth = super.getContext().getResources()
                            .getDimension(R.dimen.progress_width);
                    progress = new ProgressDrawable(Color.BLACK, progressWidth);
                    progressView.setImageDrawable(progress);
                }
                progress.start();
                progressView.setVisibility(View.VISIBLE);
            } else {
                if (progress != null) {
                    progress.stop();
                }
                progressView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Depth-first search. A matching view is collected without searching inside it. Only visible
     * ViewGroups are searched, but a matching child is collected whatever its visibility. A null
     * group or an empty description yields nothing.
     */
    private void findViewsByDescription(List<View> outViews, ViewGroup viewGroup, String description) {
        if (viewGroup == null || TextUtils.isEmpty(description)) {
            return;
        }
        final int childCount = viewGroup.getChildCount();
        for(int i = 0; i < childCount; i++) {
            final View v = viewGroup.getChildAt(i);
            final CharSequence desc = v.getContentDescription();
            if (!TextUtils.isEmpty(desc) && description.equals(desc.toString())) {
                outViews.add(v);
            } else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE) {
                findViewsByDescription(outViews, (ViewGroup) v, description);
            }
        }
    }
}
