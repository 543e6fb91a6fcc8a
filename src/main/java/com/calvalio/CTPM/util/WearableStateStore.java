package com.calvalio.CTPM.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.calvalio.CTPM.model.WearableError;

import java.util.ArrayList;
import java.util.List;

/**
 * Wearable-side state of the current request to the handheld. ListenToHandheldService hands on the
 * request status and errors the handheld sends, and the visible wearable activity listens for
 * them. Listeners are always called on the main thread, because the listener service
 * receives messages on a binder thread.
 */
public class WearableStateStore {

    private static WearableStateStore instance;

    /**
     * Bound to the main looper at construction, so posting works from any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<StateListener> listeners = new ArrayList<>();

    public static synchronized WearableStateStore getInstance(Context context) {
        if (instance == null) {
            instance = new WearableStateStore();
        }
        return instance;
    }

    private WearableStateStore() {
    }

    /**
     * The path of the request the handheld last reported on. It is not kept: each activity knows
     * the path of its own request.
     */
    public void setRequestPath(String requestPath) {
    }

    /**
     * Tells the listeners the status the handheld reported (2 request received, 3 result sent,
     * 4 error), even when the value is the same as before: every result is a change.
     */
    public void setRequestStatus(final int requestStatus) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                // The copy is taken under the lock and iterated without it, so a listener may add
                // or remove listeners during its callback.
                for (StateListener listener : copyListeners())
                    listener.onRequestStatusChanged(requestStatus);
            }
        });
    }

    /**
     * Tells the listeners the handheld's last error. show is false for errors the screen does not
     * present as an error, such as a handheld that is still initializing.
     */
    public void setWearableError(final WearableError wearableError, final boolean show) {
        dispatch(new Runnable() {
            @Override
            public void run() {
                for (StateListener listener : copyListeners())
                    listener.onWearableError(wearableError, show);
            }
        });
    }

    public synchronized void addListener(StateListener listener) {
        // A listener added twice is still called once per event.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    private synchronized List<StateListener> copyListeners() {
        return new ArrayList<>(listeners);
    }

    private void dispatch(Runnable runnable) {
        // On the main thread the listeners run before this returns. From other threads they run
        // later, in the order posted.
        if (Looper.myLooper() == Looper.getMainLooper())
            runnable.run();
        else
            mainHandler.post(runnable);
    }

    public interface StateListener {
        void onRequestStatusChanged(int requestStatus);

        void onWearableError(WearableError wearableError, boolean show);
    }
}
