/*
 * Forwards each dispatchFinalize reference to one static listener. Setting a listener replaces the
 * previous one, and dispatching with none set does nothing.
 */
package com.calvalio.CTPM.util;

public class FinalizeDispatcher {
    private static OnFinalizeListener listener;

    public static void setOnFinalizeListener(OnFinalizeListener listener) {
        FinalizeDispatcher.listener = listener;
    }

    public static void dispatchFinalize(long libsRef) {
        if (listener != null) {
            listener.onFinalize(libsRef);
        }
    }

    public interface OnFinalizeListener {
        void onFinalize(long libsRef);
    }
}
