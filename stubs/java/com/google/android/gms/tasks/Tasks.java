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
        return new Done<>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Done<>(null, e);
    }

    private static final class Done<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        Done(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            if (exception != null) {
                throw new RuntimeExecutionException(exception);
            }
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }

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
