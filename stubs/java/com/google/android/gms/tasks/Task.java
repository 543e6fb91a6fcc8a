// Stand-in for Google Play services tasks: com.google.android.gms.tasks.Task (not served by any registry).
package com.google.android.gms.tasks;

/**
 * An asynchronous operation. The stand-in's operations finish at once (see {@link Tasks}); a
 * completion listener is told on the main looper, as the SDK does.
 */
public abstract class Task<TResult> {
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
