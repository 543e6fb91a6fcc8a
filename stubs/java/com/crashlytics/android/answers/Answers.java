// Stand-in for Crashlytics Answers: com.crashlytics.android.answers.Answers (not served by any registry).
package com.crashlytics.android.answers;

/**
 * Event logging. Nothing is sent, and nobody reads back the events, so it keeps none.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
    }
}
