package com.calvalio.CTPM.core.service;

import android.os.Handler;
import android.os.Message;

import com.calvalio.CTPM.TransitApp;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.Stop;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Cancellable;

/**
 * Gets the departures of a route at a stop from the engine. Starting the schedule updates makes
 * the engine answer through TransitLib.sendMessage(RouteSchedule[]) (message 5), once at first and
 * again whenever real-time data changes them; a later day is asked for with loadNextDay and comes
 * back through TransitLib.sendMessage(RouteSchedule[], dayOffset, forward) (message 19). Each
 * RouteSchedule holds one day. The observable emits the whole list of days after every answer, on
 * the main thread, where TransitLib delivers its messages.
 * <p>
 * Only one schedule list is followed at a time, since TransitLib keeps one callback per message.
 */
public class ScheduleBusinessService {
    /**
     * The engine's message ids for the first days and for one more day.
     */
    private static final int MESSAGE_SCHEDULES = 5;
    private static final int MESSAGE_SCHEDULES_FOR_DAY = 19;

    private NearbyRoute route;
    private Stop stop;
    private final List<RouteSchedule> days = new ArrayList<>();
    /**
     * Day offset of the next day to ask for, and the one asked for and not answered yet (-1 for
     * none), so scrolling to the end several times asks only once.
     */
    private int nextDayOffset;
    /**
     * -1 means no day request is waiting for an answer.
     */
    private int pendingDayOffset = -1;

    public ScheduleBusinessService() {
    }

    public Observable<RouteSchedule[]> getSchedules(final NearbyRoute route, final Stop stop) {
        return Observable.create(new ObservableOnSubscribe<RouteSchedule[]>() {
            @Override
            public void subscribe(final ObservableEmitter<RouteSchedule[]> emitter) {
                final TransitLib lib = TransitLib.getInstance(TransitApp.getInstance());
                // A new subscription drops the days and offsets of whatever was followed before.
                synchronized (days) {
                    ScheduleBusinessService.this.route = route;
                    ScheduleBusinessService.this.stop = stop;
                    days.clear();
                    nextDayOffset = 0;
                    pendingDayOffset = -1;
                }

                // Registering replaces the earlier callback for the message, so a newer
                // subscription takes over these messages.
                lib.registerCallback(MESSAGE_SCHEDULES, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        RouteSchedule[] schedules = (RouteSchedule[]) message.obj;
                        // A null payload emits nothing.
                        if (schedules != null) {
                            emitter.onNext(onSchedules(schedules));
                        }
                        return true;
                    }
                });
                lib.registerCallback(MESSAGE_SCHEDULES_FOR_DAY, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        RouteSchedule[] schedules = (RouteSchedule[]) message.obj;
                        if (schedules != null) {
                            // arg1 is the day offset, and arg2 is 1 for a day after the loaded
                            // ones.
                            emitter.onNext(onDaySchedules(schedules, message.arg1, message.arg2 == 1));
                        }
                        return true;
                    }
                });

                // An array, so the cancellable, which is created first, can reach the disposable
                // set below.
                final Disposable[] live = new Disposable[1];
                // Runs on dispose or completion: the engine stops updating, both callbacks are
                // dropped and the live update is deregistered.
                emitter.setCancellable(new Cancellable() {
                    @Override
                    public void cancel() {
                        stopScheduleUpdates(route.get_ref(), route.get_recipeRef());
                        lib.registerCallback(MESSAGE_SCHEDULES, null);
                        lib.registerCallback(MESSAGE_SCHEDULES_FOR_DAY, null);
                        LiveBusinessService.getInstance().remove(live[0]);
                    }
                });
                // LiveBusinessService.stop() disposes this, which completes the emitter and so
                // runs the cancellable above.
                live[0] = new Disposable() {
                    @Override
                    public void dispose() {
                        emitter.onComplete();
                    }

                    @Override
                    public boolean isDisposed() {
                        return emitter.isDisposed();
                    }
                };
                LiveBusinessService.getInstance().add(live[0]);

                // Started only once the callbacks and the cancellable are in place, so the first
                // answer finds its callback.
                startScheduleUpdates(route.get_ref(), stopRef(stop), route.get_recipeRef());
            }
        });
    }

    /**
     * Asks the engine for the departures of the day after the last one loaded, for the route being
     * followed. Does nothing while that day is still being loaded or when another route is asked.
     */
    public void loadNextDay(NearbyRoute route) {
        int dayOffset;
        Stop stop;
        synchronized (days) {
            // Routes are compared by engine ref. pendingDayOffset equal to nextDayOffset means
            // that day is already being loaded.
            if (this.route == null || route == null || this.route.get_ref() != route.get_ref() || pendingDayOffset == nextDayOffset) {
                return;
            }
            dayOffset = nextDayOffset;
            pendingDayOffset = dayOffset;
            stop = this.stop;
        }
        // The engine is called outside the lock.
        loadSchedulesForDay(route.get_ref(), stopRef(stop), route.get_recipeRef(), dayOffset, true);
    }

    /**
     * The first days, refreshed: they replace the days already at those positions and keep any
     * later day loaded since.
     */
    private RouteSchedule[] onSchedules(RouteSchedule[] schedules) {
        synchronized (days) {
            // Positions are replaced one by one. For example, with 3 days loaded, a refresh of 2
            // replaces days 0 and 1 and keeps day 2.
            for (int i = 0; i < schedules.length; i++) {
                if (i < days.size()) {
                    days.set(i, schedules[i]);
                } else {
                    days.add(schedules[i]);
                }
            }
            // Never goes back. In that example it stays 3.
            nextDayOffset = Math.max(nextDayOffset, schedules.length);
            return days.toArray(new RouteSchedule[days.size()]);
        }
    }

    /**
     * One more day: appended when it comes after the loaded days, put in front when it comes
     * before them.
     */
    private RouteSchedule[] onDaySchedules(RouteSchedule[] schedules, int dayOffset, boolean forward) {
        synchronized (days) {
            if (forward) {
                for (RouteSchedule schedule : schedules) {
                    days.add(schedule);
                }
                // For example an answer for offset 3 makes the next request ask for offset 4.
                nextDayOffset = Math.max(nextDayOffset, dayOffset + 1);
                // The pending mark is cleared only by the answer for the day that was asked for.
                if (pendingDayOffset == dayOffset) {
                    pendingDayOffset = -1;
                }
            } else {
                // Inserted at the front from the last one backwards, so they keep their order. For
                // example [a, b] before [c] gives [a, b, c].
                for (int i = schedules.length - 1; i >= 0; i--) {
                    days.add(0, schedules[i]);
                }
            }
            // A copy is emitted, so subscribers never hold the live list.
            return days.toArray(new RouteSchedule[days.size()]);
        }
    }

    private static long stopRef(Stop stop) {
        // 0 lets the engine use the route's current stop.
        return stop != null ? stop.get_ref() : 0;
    }

    /**
     * Starts the engine's schedule updates for the route at the stop; answered by message 5.
     */
    private static native void startScheduleUpdates(long routeRef, long stopRef, long recipeRef);

    /**
     * Stops the updates started by startScheduleUpdates for this route.
     */
    private static native void stopScheduleUpdates(long routeRef, long recipeRef);

    /**
     * Asks for the departures of the day dayOffset days after today (before it when forward is
     * false); answered by message 19 with the same offset and direction.
     */
    private static native void loadSchedulesForDay(long routeRef, long stopRef, long recipeRef, int dayOffset, boolean forward);
}
