/*
 * Shows a route's departure schedule for one stop as a list, and lets the user start a trip or set
 * and remove departure alarms from it. onViewCreated prepares the adapter and header. onStart
 * makes a fresh disposable set and subscribes to the repository's schedules, and each result
 * refills the adapter; onStop disposes the subscription, and a tab change reloads for the new
 * direction. Taps arrive as event-bus events whose view tag holds the ScheduleItem. Alarms pass
 * through AlarmDeltaDialog, onResult and ScheduleAlarm, which report back via onAlarmAdded and
 * onAlarmRemoved.
 */
package com.calvalio.CTPM.screen;

import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnTouch;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.TransitApp;
import com.calvalio.CTPM.adapter.ScheduleAdapter;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.event.ViewEvents;
import com.calvalio.CTPM.core.controller.CoreComponent;
import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.dialog.AlarmDeltaDialog;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.util.AlertPackageResolver;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SchedulesScreen extends BaseItinerariesScreen implements ScheduleAlarm.ScheduleAlarmListener, AlarmDeltaDialog.Listener {
    @BindView(R.id.toggle_schedule)
    protected FloatingActionButton scheduleToggle;
    @BindView(R.id.schedule_recycler)
    protected RecyclerView scheduleRecycler;
    /**
     * Static, so every instance shares it; each view creation resets it to -1.
     */
    public static int pendingScrollIndex = -1;
    private boolean loading;
    private io.reactivex.observers.DisposableObserver<RouteSchedule[]> schedulesObserver;
    private io.reactivex.disposables.CompositeDisposable disposables;
    /**
     * Departure picked by the last long press. onResult uses it as the alarm time and falls back
     * to scanning the adapter when it is null. It is cleared after an alarm is added or removed
     * successfully.
     */
    private ScheduleItem selectedItem;
    /**
     * True when the map camera target lies within 1500 of the last known location and the screen
     * is not showing the whole route. It makes rows detailed and lets a tap on a departure within
     * the hour start a trip.
     */
    private boolean nearStop = false;
    private ScheduleAdapter scheduleAdapter;
    /**
     * Screen-level flag, separate from the local of the same name in handleSchedules, that limits
     * options-menu invalidation to once per instance.
     */
    private boolean firstLoad = true;

    CoreComponent scheduleRepository;

    public SchedulesScreen() {
        super(R.layout.screen_schedule);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TransitApp.getAppComponent().injectScreen(this);

        // The adapter outlives view recreation. It is built only the first time; when the view is
        // created again, the existing adapter is reattached below so the loaded rows are kept.
        if (scheduleAdapter == null) {
            scheduleAdapter = new ScheduleAdapter(view.getContext(), scheduleRecycler, getRoute());

            if (scheduleRecycler.getAdapter() == null) {
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
                linearLayoutManager.setStackFromEnd(false);
                scheduleRecycler.setHasFixedSize(true);
                scheduleRecycler.setLayoutManager(linearLayoutManager);
                scheduleRecycler.setAdapter(scheduleAdapter);
                scheduleRecycler.setOverScrollMode(View.OVER_SCROLL_NEVER);
            }
        }

        scheduleRecycler.setAdapter(scheduleAdapter);

        if (getRoute() != null) {
            scheduleAdapter.setTimeZone(TimeZone.getTimeZone(getRoute().getTimeZone()));
            // The header flag is false only when the arguments say the screen was opened from an
            // alarm; a missing key counts as not from an alarm.
            setupHeader(!getArguments().getBoolean("fromAlarm", false));
        }

        Placemark destination = getDestinationPlacemark();
        if (destination != null) {
            // Compact layout when the destination lies within 80 km of this reference point
            float distanceToDest = DistanceUtils.distanceBetween(new LatLng(39.949486, -75.150294), destination.getLatLng());
            // For example, a destination 50000 away turns compact mode on and one 120000 away
            // turns it off; with no destination, the adapter keeps its previous setting.
            scheduleAdapter.setCompact(distanceToDest < 80000);
        }
        pendingScrollIndex = -1;
        loading = true;
    }

    private void loadSchedules() {
        // A previous live subscription is removed and disposed first, so that a slower earlier
        // request, such as one for the old direction, cannot refill the list after the new one.
        if (schedulesObserver != null && !schedulesObserver.isDisposed()) {
            disposables.remove(schedulesObserver);
            schedulesObserver.dispose();
        }

        schedulesObserver = new io.reactivex.observers.DisposableObserver<RouteSchedule[]>() {
            @Override
            public void onNext(RouteSchedule[] routeSchedules) {
                handleSchedules(routeSchedules);
            }

            @Override
            public void onError(Throwable e) {
            }

            @Override
            public void onComplete() {
            }

            public void handleSchedules(RouteSchedule[] schedules) {
                // Measured before the clear below: true only when the adapter was empty, and
                // passed to setSchedules to mark an initial fill.
                boolean firstLoad = scheduleAdapter.getEntryCount() == 0;
                // A null result leaves the current rows in place but still ends the loading state.
                if (schedules != null) {
                    scheduleAdapter.clearItems();
                    Location lastLocation = getLastLocation();
                    nearStop = false;
                    if (lastLocation != null && getMap() != null) {
                        LatLng busStop = getMap().getCameraPosition().target;
                        // Example: a camera target 900 from the user's last fix on a single-route
                        // view gives nearStop true; a target 2000 away, or any all-route view,
                        // gives false.
                        nearStop = !isAllRoute() && DistanceUtils.distanceBetween(busStop, new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())) < 1500;
                    }
                    scheduleAdapter.setDetailed(nearStop);

                    boolean menuInvalidated = false;
                    // Only the first schedule's items are checked for the menu. The loop stops at
                    // the first schedule with scheduled times, after making the toggle visible.
                    // Index 0 is handled before the break test, so the menu check runs whenever
                    // there is at least one schedule.
                    for (int index = 0; index < schedules.length; ++index) {
                        if (index == 0) {
                            for (ScheduleItem item : schedules[index].getItems()) {
                                // The menu is invalidated once, when a non-frequency item is seen
                                // and the screen has not invalidated it before. menuInvalidated
                                // stops repeats within this pass, and the field stops them across
                                // later loads.
                                if (!menuInvalidated && !item.isFrequency() && SchedulesScreen.this.firstLoad) {
                                    SchedulesScreen.this.firstLoad = false;
                                    android.support.v4.app.ActivityCompat.invalidateOptionsMenu(getActivity());
                                    menuInvalidated = true;
                                }
                            }
                        }
                        if (schedules[index].hasScheduledTimes()) {
                            scheduleToggle.setVisibility(View.VISIBLE);
                            break;
                        }
                    }

                    scheduleAdapter.setSchedules(schedules, firstLoad);
                }

                loading = false;
            }
        };

        // The subscription goes into disposables so that onStop can cancel it; this needs onStart
        // to have created disposables first.
        disposables.add(scheduleRepository
                .getSchedules(getRoute(), getStop2())
                .subscribeWith(schedulesObserver));
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new set is made on every start because the set disposed in onStop would immediately
        // dispose anything added to it later.
        disposables = new io.reactivex.disposables.CompositeDisposable();

        loadSchedules();
    }

    @Override
    public void onStop() {
        super.onStop();

        disposables.dispose();
    }

    @Override
    public void onTabSelected(int direction) {
        super.onTabSelected(direction);

        StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_schedule_view, R.string.stats_schedule_view_switch_direction);

        // Rows are cleared at once so the old direction's departures are not shown while the new
        // ones load.
        scheduleAdapter.clearItems();
        loadSchedules();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClick(ViewEvents.ViewDetached event) {
        final ScheduleItem schedule = (ScheduleItem) event.view.getTag(R.id.tag_schedule);
        if (schedule != null) {
            // A tap on the action or alarm-delta view starts a trip when the user is near the stop
            // and the departure is less than 3,600,000 ms (one hour) from now; otherwise it goes
            // to the alarm flow. Past departures also pass this time test. Taps elsewhere on a row
            // open the map screen for that departure.
            if (event.view.getId() == R.id.schedule_action || event.view.getId() == R.id.schedule_alarm_delta) {
                if (getRoute() != null) {
                    if (nearStop && schedule.getDeparture() < System.currentTimeMillis() + 1000 * 60 * 60) {
                        startTrip(schedule);
                    } else {
                        onLongPress(new ViewEvents.ViewAttached(event.view));
                    }
                }
            } else {
                StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_schedule_view, R.string.stats_schedule_view_tap_stop_time);
                Bundle args = new Bundle();
                args.putSerializable("service", getService());
                args.putSerializable("stop", getRoute().getCurrentDirection().getStop());
                args.putSerializable("schedule", schedule);
                args.putBoolean("allRoute", isAllRoute());
                org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_map, args));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLongPress(ViewEvents.ViewAttached event) {
        ScheduleItem schedule = (ScheduleItem) event.view.getTag(R.id.tag_schedule);
        if (schedule != null) {
            StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_schedule_view, R.string.stats_schedule_view_tap_stop_time_bell);
            selectedItem = schedule;

            // The displayed time is read from a sibling view under the tapped view's parent and
            // handed to the dialog; it is null when that sibling is absent.
            TextView textView = (TextView) ((View) event.view.getParent()).findViewById(R.id.schedule_time);
            final String time = textView != null ? textView.getText().toString() : null;

            // A long press toggles the alarm: an existing alarm is removed, otherwise the
            // lead-time dialog is shown and its answer arrives in onResult.
            if (schedule.hasAlarm()) {
                ScheduleAlarm.removeAlarm(schedule.getAlarmId(), getRoute(), this);
            } else {
                showAlarmDeltaDialog(time);
            }
        }
    }

    @Override
    public void onAlarmAdded(boolean hasSuccess, int scheduleId, int stopId) {

        // Success is acted on only while the screen is attached. Any other outcome, including
        // success after detach, takes the error branch, which shows a toast only if the screen is
        // still attached and has a view.
        if (hasSuccess && getActivity() != null && isAdded()) {
            selectedItem = null;
            String alarmTime = getString(R.string.stats_schedule_view_alarm_regular);
            StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_schedule_view, R.string.stats_schedule_view_create_alarm, alarmTime);
        } else {
            final View view = getView();
            if (isAdded() && view != null) {
                // Posting to the view runs the toast on the UI thread, whatever thread delivered
                // the callback.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.schedule_alarm_error_message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onAlarmRemoved(boolean hasSuccess) {

        if (hasSuccess && getActivity() != null && isAdded()) {
            selectedItem = null;
        } else {
            final View view = getView();
            if (view != null && isAdded()) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), R.string.schedule_alarm_error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    @Override
    public void onResult(DialogInterface dialog, final int which, final int delta) {
        // Only a which value of 1 goes on. A token for the alarm service is requested first, and
        // the alarm is added in the callback.
        if (which == 1) {
            AlertPackageResolver.requestPushToken(getActivity(), new AlertPackageResolver.PickerCallback() {

                @Override
                public void onTokenReceived(String alarmServicePackage) {
                    long startTime = 0;
                    long nowTime = new Date().getTime();

                    // With no long-pressed item, the first adapter entry far enough ahead is used.
                    // Example: delta 10 gives a 600,000 ms lead, so a departure 15 minutes away
                    // qualifies and one 5 minutes away is skipped. If none qualifies, startTime
                    // stays 0.
                    if (selectedItem == null) {
                        for (int i = 0; i < scheduleAdapter.getEntryCount(); i++) {
                            com.calvalio.CTPM.model.ValueOrKey<ScheduleItem> currentItemDetails = scheduleAdapter.getEntry(i);
                            if (currentItemDetails != null &&
                                    currentItemDetails.hasValue() &&
                                    currentItemDetails.getValue().getStartTime() - (delta * 60 * 1000) > nowTime) {
                                startTime = currentItemDetails.getValue().getStartTime();
                                break;
                            }
                        }
                    } else {
                        startTime = selectedItem.getStartTime();
                    }

                    if (getActivity() != null) {
                        // Times reach ScheduleAlarm in seconds: startTime is divided by 1000, and
                        // delta minutes become delta*60, so 10 minutes is passed as 600. The
                        // outcome comes back through onAlarmAdded.
                        ScheduleAlarm.addAlarm(getActivity().getPackageName(), alarmServicePackage, getRoute(), getStop2(), startTime / 1000, delta * 60, SchedulesScreen.this);
                    }
                }
            });
        }
    }

    private void showAlarmDeltaDialog(String time) {
        if (getActivity() != null && isAdded()) {
            AlarmDeltaDialog.show((TransitActivity) getActivity(), selectedItem, AlarmDeltaDialog.AlarmDeltaDialogType.BeforeDeparture, getRoute(), getStop2(), false, time, this);
        }
    }

    @OnTouch(R.id.toggle_schedule)
    public boolean onToggleSchedule(View view, MotionEvent event) {
        // Scheduled times are shown only while the button is held: ACTION_DOWN slides them in and
        // ACTION_UP slides them out. Returning true consumes the touch, which the view needs in
        // order to keep receiving the rest of the gesture, including ACTION_UP.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                animateScheduleTimes(true);
                StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_schedule_view, R.string.stats_schedule_view_toggle_scheduled_departures);
                break;

            case MotionEvent.ACTION_UP:
                animateScheduleTimes(false);
                break;
        }

        return true;
    }

    private void animateScheduleTimes(boolean onToSchedule) {
        // RELATIVE_TO_SELF values move the view by its own width: -1 starts it one full width to
        // the left and 0 is its normal place. Alpha fades from 0 to 1 when showing and from 1 to 0
        // when hiding.
        TranslateAnimation translateAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, onToSchedule ? -1 : 0, TranslateAnimation.RELATIVE_TO_SELF, onToSchedule ? 0 : -1, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, 0);
        AlphaAnimation alphaAnimation = new AlphaAnimation(onToSchedule ? 0 : 1, onToSchedule ? 1 : 0);


        // Only rows currently laid out as children are animated; rows bound later are not touched
        // here.
        for (int i = 0; i < scheduleRecycler.getChildCount(); i++) {
            View child = scheduleRecycler.getChildAt(i);
            final View scheduleTime = ButterKnife.findById(child, R.id.schedule_time_scheduled);
            if (scheduleTime != null) {
                AnimationSet animationSet = new AnimationSet(true);
                animationSet.addAnimation(translateAnimation);
                animationSet.addAnimation(alphaAnimation);
                animationSet.setDuration(300);
                // When hiding, the view becomes GONE only after the 300 ms animation ends, so the
                // fade-out stays visible. When showing, the view must be VISIBLE before the
                // animation starts.
                if (!onToSchedule) {
                    animationSet.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            scheduleTime.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
                    });
                } else {
                    scheduleTime.setVisibility(View.VISIBLE);
                }
                scheduleTime.startAnimation(animationSet);
            }
        }
    }

    private void startTrip(ScheduleItem selectedItem) {
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_schedule_view, R.string.stats_go_button);
        // Posts a route selection event carrying the current route and the chosen departure.
        org.greenrobot.eventbus.EventBus.getDefault().post(new RidingEvents.RouteSelection(getRoute(), selectedItem));
    }
}
