package com.calvalio.CTPM;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Main-thread Handler of a wearable activity. It holds the activity weakly, so delayed messages
 * left in the queue do not keep a finished activity alive, and passes every message to the
 * activity's handleMessage.
 */
public class MessageHandler extends Handler {

    private final WeakReference<Handler.Callback> callback;

    public MessageHandler(Handler.Callback callback) {
        // Bound to the main looper whatever thread creates it, so handleMessage always runs on the
        // UI thread.
        super(Looper.getMainLooper());
        // This reference alone does not keep the activity; something else must hold it for
        // messages to be delivered.
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg) {
        // A message that arrives after the activity was collected is dropped.
        Handler.Callback target = callback.get();
        if (target != null)
            target.handleMessage(msg);
    }
}
