// Stand-in for Google Play services tasks: com.google.android.gms.tasks.Tasks (not served by any registry).
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Finished tasks.
 */
public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Done<>();
    }

    private static final class Done<TResult> extends Task<TResult> {
        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            Looper main = Looper.getMainLooper();
            if (main == null) {
                listener.onComplete(this);
            } else {
                new Handler(main).post(() -> listener.onComplete(this));
            }
            return this;
        }
    }
}
