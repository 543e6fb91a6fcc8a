/*
 * Defines event types that carry an int code, a Bundle, or both, plus three empty marker events
 * for cancel, start and finish that are told apart by type alone.
 */
package com.calvalio.CTPM.event;

import android.os.Bundle;

/**
 * Events for handling Bundle Data passing.
 */

public class BundleEvents {
    public static class CodeReceived {
        public final int code;

        public CodeReceived(int code) {
            this.code = code;
        }
    }

    public static class BundleReceived {
        public final Bundle bundle;

        public BundleReceived(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    public static class BundleWithCode {
        public final int requestCode;
        public final Bundle extras;
        /**
         * The only mutable field; both constructors leave it false so a receiver can mark the
         * event as handled.
         */
        public boolean handled;

        public BundleWithCode(int code) {
            // Without a bundle, extras is null.
            this(code, null);
        }

        public BundleWithCode(int code, Bundle bundle) {
            this.requestCode = code;
            this.extras = bundle;
        }
    }

    public static class Cancelled {}
    public static class Started {}
    public static class Finished {}
}
