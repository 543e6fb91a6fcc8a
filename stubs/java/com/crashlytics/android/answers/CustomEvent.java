// Stand-in for Crashlytics Answers: com.crashlytics.android.answers.CustomEvent (not served by any registry).
package com.crashlytics.android.answers;

/**
 * A named event with attributes. Nobody reads them back (see {@link Answers}), so it keeps none.
 */
public class CustomEvent {
    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        return this;
    }
}
