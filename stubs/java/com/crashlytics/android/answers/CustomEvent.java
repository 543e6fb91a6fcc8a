// Stand-in for Crashlytics Answers: com.crashlytics.android.answers.CustomEvent (not served by any registry).
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named event with attributes.
 */
public class CustomEvent {
    private final String eventName;
    private final Map<String, Object> customAttributes = new LinkedHashMap<>();

    public CustomEvent(String eventName) {
        if (eventName == null) {
            throw new NullPointerException("eventName must not be null");
        }
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        customAttributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        customAttributes.put(key, value);
        return this;
    }

    public String getCustomType() {
        return eventName;
    }

    /** The attributes put so far. (Stand-in accessor.) */
    public Map<String, Object> getCustomAttributes() {
        return new LinkedHashMap<>(customAttributes);
    }
}
