// Stand-in for Google Play services GCM: com.google.android.gms.gcm.Task (not served by any registry).
package com.google.android.gms.gcm;

/**
 * A task for {@link GcmNetworkManager}: the service that runs it, its tag and its requirements.
 */
public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;
    public static final int NETWORK_STATE_UNMETERED = 1;
    public static final int NETWORK_STATE_ANY = 2;

    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;
    private final boolean persisted;
    private final int requiredNetworkState;
    private final boolean requiresCharging;

    Task(Builder builder) {
        if (builder.serviceName == null) {
            throw new IllegalArgumentException("Must provide an endpoint for this task by calling setService(ComponentName).");
        }
        if (builder.tag == null) {
            throw new IllegalArgumentException("Must provide a tag for this task.");
        }
        if (builder.tag.length() > 100) {
            throw new IllegalArgumentException("Tag is larger than max permissible tag length (100)");
        }
        this.serviceName = builder.serviceName;
        this.tag = builder.tag;
        this.updateCurrent = builder.updateCurrent;
        this.persisted = builder.isPersisted;
        this.requiredNetworkState = builder.requiredNetworkState;
        this.requiresCharging = builder.requiresCharging;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public boolean isUpdateCurrent() {
        return updateCurrent;
    }

    public boolean isPersisted() {
        return persisted;
    }

    public int getRequiredNetwork() {
        return requiredNetworkState;
    }

    public boolean getRequiresCharging() {
        return requiresCharging;
    }

    public abstract static class Builder {
        protected String serviceName;
        protected String tag;
        protected boolean updateCurrent;
        protected boolean isPersisted;
        protected int requiredNetworkState = NETWORK_STATE_CONNECTED;
        protected boolean requiresCharging;

        public abstract Task build();
    }
}
