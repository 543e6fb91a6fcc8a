/*
 * Shows a given trip plan and its similar trips as horizontal timebars drawn on one shared time
 * scale. onViewCreated reads the "trip" argument, clears its alternative-route flag and each leg's
 * other services, draws it alone, then restarts loader 0. onCreateLoader appends a loading
 * indicator to the timebar row and returns a TripPlanLoader for that trip; its result fills
 * similarTrips and triggers a full redraw. updateTimebars rebuilds every row from trip plus
 * similarTrips, using the earliest start time as the offset it shares with the TimeRulerDrawable
 * background. Tapping a bar opens riding mode through a bundle event, and horizontal scrolling
 * shifts the recurring and title views.
 */
package com.calvalio.CTPM.screen;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.ui.HorizontalScrollView;
import com.calvalio.CTPM.ui.Timebar;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.ui.drawables.TimeRulerDrawable;

public class SimilarTripScreen extends BaseFragment implements
		LoaderManager.LoaderCallbacks, View.OnClickListener,
		HorizontalScrollView.OnScrollChangedListener {

    /**
     * The plan from the arguments. It is always plans[0] in updateTimebars, where it is matched by
     * reference to pick its bar and the place of the title row.
     */
    private TripPlan trip;
    /**
     * Null until the loader delivers. updateTimebars then draws the given trip alone.
     */
    private TripPlan[] similarTrips;

    @BindView(R.id.timebar_container)
    protected HorizontalScrollView timebarsContainer;
    @BindView(R.id.timebar_background)
    protected ScrollView timebarBackground;
    @BindView(R.id.timebars)
    protected LinearLayout timebars;

	// Raw loader callback, forwards to the typed handler
	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader delivers an untyped result. This cast assumes the loader created in
		// onCreateLoader(int, Bundle) always yields TripPlans.
		onLoadFinished(loader, (TripPlans) data);
	}

    public SimilarTripScreen() {
		super(R.layout.screen_similar_trips, R.string.next_similar_trips);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Needed so onScrollChanged runs when the bars scroll sideways.
		timebarsContainer.setOnScrollChangedListener(this);
		// Sets a software layer type with no paint.
		ViewCompat.setLayerType(timebarsContainer, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		Bundle bundle = super.getArguments();
		// Without a "trip" argument the screen leaves through a back press instead of loading.
		if (bundle != null && bundle.containsKey("trip")) {
			trip = (TripPlan) bundle.getSerializable("trip");
			if (trip != null) {
				// The plan is altered in place before it is drawn and before it is handed to the
				// loader.
				trip.hasAlternativeRoutes = false;
				for (Leg leg: trip.legs) {
					leg.otherSerivces = null;
				}
				// Draws the given trip at once. The loading indicator from onCreateLoader is added
				// below it when the loader restarts.
				updateTimebars();
			}
			// Starts loader 0 with this screen as the callback, which triggers onCreateLoader(int,
			// Bundle) and then onLoadFinished.
			super.getLoaderManager().restartLoader(0, null, this);
		} else {
			super.getActivity().onBackPressed();
		}
	}

	@Override
	public Loader<TripPlans> onCreateLoader(int id, Bundle args) {
		showLoadingIndicator();
		return new TripPlanLoader(super.getContext(), trip);
	}

	public void onLoadFinished(Loader<TripPlans> loader, TripPlans data) {
		// Replaces any earlier results. data must not be null here.
		similarTrips = data.tripPlans;
		updateTimebars();
	}

	@Override
	public void onLoaderReset(Loader loader) {}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		final View view = super.getView();
		if (view == null) return;
		ViewTreeObserver vto = view.getViewTreeObserver();
		// The container's new width is only known after the next layout, so the redraw waits for
		// it. The listener removes itself, so it runs once per configuration change.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressLint("NewApi")
			@Override
			public void onGlobalLayout() {
				// removeOnGlobalLayoutListener only exists from Jelly Bean, so older versions use
				// the older name.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				updateTimebars();
			}
		});
	}

	private void updateTimebars() {
		// Also drops the loading indicator added by showLoadingIndicator.
		timebars.removeAllViews();
		// The given trip always comes first. For example, 3 similar trips give length 4: [trip,
		// s0, s1, s2].
		int length = (similarTrips != null ? similarTrips.length : 0) + 1;
		TripPlan[] plans = new TripPlan[length];
		plans[0] = trip;
		if (similarTrips != null) {
			System.arraycopy(similarTrips, 0, plans, 1, similarTrips.length);
		}
		
		// Earliest start over all plans, the left edge of the scale. For example, starts 100, 90
		// and 120 give 90.
		long startTime = Long.MAX_VALUE;
		for (TripPlan plan : plans) {
			startTime = Math.min(plan.startTime, startTime);
		}

		// This is 0 before the container has been laid out, as on the first call from
		// onViewCreated.
		int width = timebarsContainer.getWidth();
		float pixelsPerMinute = RoutingScreen.computePixelsPerMinute(plans, width, super.getActivity());
		
		updateBackground(pixelsPerMinute, startTime);
		for (TripPlan plan : plans) {
			// trip == plan is a reference check, true only for the given trip's bar.
			Timebar timebar = RoutingScreen.createTimebar(timebars, startTime, pixelsPerMinute, plan, trip == plan,
					null);
			timebar.setOnClickListener(this);
			if (trip == plan) {
				LayoutInflater inflater = LayoutInflater.from(super.getContext());
				// With attach set to true, inflate returns timebars itself, so the lookup below
				// finds the about_title in the row. Only plans[0] matches, so one title is added,
				// right after the given trip's bar.
				View viewTitle = inflater.inflate(R.layout.cell_similar_title, timebars, true);
				TextView title = (TextView) viewTitle.findViewById(R.id.about_title);
				title.setText(super.getString(R.string.next_similar_trips).toUpperCase());
			}
			// The row ends up as wide as the widest bar, and never narrower than the container.
			width = Math.max(timebar.getPreferredWidth(), width);
		}
		timebars.getLayoutParams().width = width;
		
        // Posted so the offsets are applied after the new children are laid out, as if scrolled to
        // position 0.
        timebars.post(new Runnable() {
            @Override public void run() {
                onScrollChanged(0, 0, 0, 0);
            }
        });
	}

	/**
	 * Reuses the background TimeRulerDrawable if there is one, otherwise installs a new one. It
	 * gets the same pixels-per-minute scale and earliest start time as the bars, so the ruler
	 * lines up with them.
	 */
	private void updateBackground(float scale, long offset) {
		Drawable background = timebarBackground.getBackground();
		TimeRulerDrawable timeRuler;
		if (background != null && (background instanceof TimeRulerDrawable)) {
			timeRuler = (TimeRulerDrawable) background;
		} else {
			timeRuler = new TimeRulerDrawable(super.getActivity());
			ViewCompat.setBackground(timebarBackground, timeRuler);
		}
		timeRuler.setScale(scale);
		timeRuler.setOffset(offset);
	}

	@Override
	public void onClick(View v) {
		// The tag is expected to hold the TripPlan of the tapped bar.
		TripPlan plan = (TripPlan) v.getTag();
		Bundle args = new Bundle();
		args.putSerializable("trip", plan);
		// The trip-plan context is passed to the riding mode screen together with the tapped plan.
		args.putInt("context", TransitRide.TRIP_PLAN_CONTEXT);
		org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_riding_mode, args));
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt) {
		// setTranslationX is only available from Honeycomb.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) return;
		// Distance from the visible right edge to the row's right end. For example, a row of 1500,
		// a container of 1000 and l = 200 give dx = 300, so recurring views move 300 px left and
		// titles move 200 px right.
		int dx = timebars.getWidth() - timebarsContainer.getWidth() - l;
		for (int i = 0; i < timebars.getChildCount(); i++) {
			View view = timebars.getChildAt(i);
			if (view == null) continue;
			View recurring = ButterKnife.findById(view, R.id.recurring);
			View title = ButterKnife.findById(view, R.id.about_title);
			if (recurring != null) recurring.setTranslationX(-dx);
			if (title != null) title.setTranslationX(l);
		}
	}

	/**
	 * Builds a box as wide as the screen and half as tall (1080 px wide gives 540 px), with a
	 * centered spinner of progress_size and a bottom margin of that size.
	 */
	private void showLoadingIndicator() {
		DisplayMetrics metrics = new DisplayMetrics();
		super.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.widthPixels / 2;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

		LinearLayout linearLayout = new LinearLayout(super.getActivity());
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setLayoutParams(params);

		int size = super.getResources().getDimensionPixelSize(R.dimen.progress_size);
		params = new LinearLayout.LayoutParams(size, size);
		params.setMargins(0, 0, 0, size);

		// Uses the custom ProgressDrawable from Ice Cream Sandwich on, and the platform's
		// indeterminate ProgressBar before that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final int strokeWidth = super.getResources().getDimensionPixelSize(R.dimen.progress_width);
			ProgressDrawable progress = new ProgressDrawable(-12500671, strokeWidth);
			progress.start();
			ImageView imageView = new ImageView(super.getActivity());
			imageView.setLayoutParams(params);
			imageView.setImageDrawable(progress);
			linearLayout.addView(imageView);
		} else {
			ProgressBar progressBar = new ProgressBar(super.getActivity());
			progressBar.setLayoutParams(params);
			progressBar.setIndeterminate(true);
			linearLayout.addView(progressBar);
		}
		timebars.addView(linearLayout);
	}
}
