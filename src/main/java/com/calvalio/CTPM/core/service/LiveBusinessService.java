package com.calvalio.CTPM.core.service;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

/**
 * Keeps the live (real-time) engine updates that are running, such as the schedule updates of
 * ScheduleBusinessService, so they can all be stopped when the app's activity goes away even if a
 * screen did not dispose its subscription.
 */
public class LiveBusinessService {
    private static LiveBusinessService instance;
    private final List<Disposable> liveUpdates = new ArrayList<>();

    /**
     * Created lazily, once, under the class lock.
     */
    public static synchronized LiveBusinessService getInstance() {
        if (instance == null) {
            instance = new LiveBusinessService();
        }
        return instance;
    }

    private LiveBusinessService() {
    }

    synchronized void add(Disposable update) {
        liveUpdates.add(update);
    }

    synchronized void remove(Disposable update) {
        liveUpdates.remove(update);
    }

    /**
     * Stops every live update still running; disposing one stops it in the engine.
     */
    public void stop() {
        List<Disposable> running;
        synchronized (this) {
            // The list is copied and cleared under the lock, and disposed outside it. Disposing
            // completes a schedule emitter, whose cancellable calls remove on this same list.
            running = new ArrayList<>(liveUpdates);
            liveUpdates.clear();
        }
        for (Disposable update : running) {
            update.dispose();
        }
    }
}
