// Stand-in for Crashlytics Answers: com.crashlytics.android.answers.Answers (not served by any registry).
package com.crashlytics.android.answers;

import java.util.ArrayList;
import java.util.List;

/**
 * Event logging. Nothing is sent: it keeps the events it is told.
 */
public class Answers {
    private static final Answers INSTANCE = new Answers();

    private final List<CustomEvent> events = new ArrayList<>();

    private Answers() {
    }

    public static Answers getInstance() {
        return INSTANCE;
    }

    public synchronized void logCustom(CustomEvent event) {
        if (event == null) {
            throw new NullPointerException("event must not be null");
        }
        events.add(event);
    }

    /** The events logged so far. (Stand-in accessor.) */
    public synchronized List<CustomEvent> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
