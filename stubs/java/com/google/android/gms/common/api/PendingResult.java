// Stand-in for Google Play services base: com.google.android.gms.common.api.PendingResult (not served by any registry).
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/**
 * A result that is ready at once in the stand-in; a callback is told on the main looper, as the
 * SDK does.
 */
public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(final ResultCallback<? super R> callback) {
        Looper main = Looper.getMainLooper();
        // No main looper: the callback runs inside this call.
        if (main == null) {
            callback.onResult(result);
        } else {
            new Handler(main).post(() -> callback.onResult(result));
        }
    }
}
