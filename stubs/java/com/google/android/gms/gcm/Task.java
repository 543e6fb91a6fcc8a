// Stand-in for Google Play services GCM: com.google.android.gms.gcm.Task (not served by any registry).
package com.google.android.gms.gcm;

/**
 * A task for {@link GcmNetworkManager}: the service that runs it and its tag.
 */
public abstract class Task {
    private final String serviceName;
    private final String tag;
    private final boolean updateCurrent;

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

    public abstract static class Builder {
        protected String serviceName;
        protected String tag;
        protected boolean updateCurrent;
    }
}
