package com.calvalio.CTPM.ui;

import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.calvalio.CTPM.R;

/**
 * Shows a "loading lines" snackbar when a load takes long. start() arms it, and it appears only if
 * stop() has not been called within SHOW_DELAY ms, so quick loads show nothing.
 */
public class LoadingHelper {
    private static final long SHOW_DELAY = 1000L;

    private final FragmentActivity activity;
    /**
     * Created on the thread that builds the helper, which must have a Looper; the delayed show
     * runs on that thread.
     */
    private final Handler handler = new Handler();
    private Snackbar snackbar;

    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            View root = activity.findViewById(android.R.id.content);
            // The delay can outlast the activity; one that is finishing, or has no content view,
            // gets no snackbar.
            if (root == null || activity.isFinishing()) {
                return;
            }
            snackbar = Snackbar.make(root, R.string.loading_lines, Snackbar.LENGTH_INDEFINITE);
            snackbar.show();
        }
    };

    public LoadingHelper(FragmentActivity activity) {
        this.activity = activity;
    }

    public void start() {
        // Restarting re-arms the delay; a snackbar already shown stays.
        handler.removeCallbacks(showRunnable);
        if (snackbar == null) {
            handler.postDelayed(showRunnable, SHOW_DELAY);
        }
    }

    public void stop() {
        handler.removeCallbacks(showRunnable);
        if (snackbar != null) {
            snackbar.dismiss();
            // Cleared so the next start() arms the delay again instead of keeping the old
            // snackbar.
            snackbar = null;
        }
    }
}
