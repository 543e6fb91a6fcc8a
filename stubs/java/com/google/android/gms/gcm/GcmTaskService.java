// Stand-in for Google Play services GCM: com.google.android.gms.gcm.GcmTaskService (not served by any registry).
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that runs the tasks {@link GcmNetworkManager} scheduled for it. A start with
 * {@link #SERVICE_ACTION_EXECUTE_TASK} (or ACTION_TASK_READY) runs onRunTask
 * on a worker thread, then stops that start.
 */
public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    public GcmTaskService() {
    }

    public abstract int onRunTask(TaskParams params);

    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            final TaskParams params = new TaskParams();
            new Thread(() -> {
                // The returned result is ignored; the SDK reschedules a task that returns
                // RESULT_RESCHEDULE.
                onRunTask(params);
                stopSelf(startId);
            }, "GcmTaskService").start();
        } else if (SERVICE_ACTION_INITIALIZE.equals(action)) {
            onInitializeTasks();
            stopSelf(startId);
        } else {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
