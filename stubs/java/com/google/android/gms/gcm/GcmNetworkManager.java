// Stand-in for Google Play services GCM: com.google.android.gms.gcm.GcmNetworkManager (not served by any registry).
package com.google.android.gms.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules tasks: at the start of a one-off task's window its service is started with
 * {@link GcmTaskService#SERVICE_ACTION_EXECUTE_TASK}. The pending tasks are
 * kept in memory; a task with the tag of a pending one replaces it only when it says
 * setUpdateCurrent(true), and is dropped otherwise.
 */
public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Context context;
    private final List<Task> pending = new ArrayList<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) {
            instance = new GcmNetworkManager(app);
        }
        return instance;
    }

    public synchronized void schedule(final Task task) {
        Task current = find(task.getTag(), task.getServiceName());
        if (current != null) {
            if (!task.isUpdateCurrent()) {
                return;
            }
            pending.remove(current);
        }
        pending.add(task);
        // Always started at the window start; the SDK may run it anywhere in the window.
        long delaySeconds = task instanceof OneoffTask ? ((OneoffTask) task).getWindowStart() : 0L;
        Looper main = Looper.getMainLooper();
        // No main looper: the task stays pending and is never started.
        if (main != null) {
            new Handler(main).postDelayed(() -> run(task), delaySeconds * 1000L);
        }
    }

    private void run(Task task) {
        synchronized (this) {
            if (!pending.remove(task)) {
                return;
            }
        }
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setComponent(new ComponentName(context.getPackageName(), task.getServiceName()));
        context.startService(intent);
    }

    private Task find(String tag, String serviceName) {
        for (Task task : pending) {
            if (task.getTag().equals(tag) && task.getServiceName().equals(serviceName)) {
                return task;
            }
        }
        return null;
    }
}
