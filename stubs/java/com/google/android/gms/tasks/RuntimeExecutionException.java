// Stand-in for Google Play services tasks: com.google.android.gms.tasks.RuntimeExecutionException (not served by any registry).
package com.google.android.gms.tasks;

/**
 * Thrown by getResult() of a task that failed; the cause is the failure.
 */
public final class RuntimeExecutionException extends RuntimeException {
    public RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}
