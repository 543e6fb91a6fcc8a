// Stand-in for Google Play services tasks: com.google.android.gms.tasks.OnCompleteListener (not served by any registry).
package com.google.android.gms.tasks;

/**
 * Told when a {@link Task} finishes, well or not.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
