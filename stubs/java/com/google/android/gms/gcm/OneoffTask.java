// Stand-in for Google Play services GCM: com.google.android.gms.gcm.OneoffTask (not served by any registry).
package com.google.android.gms.gcm;

/**
 * A task run once, somewhen within its execution window (seconds from now).
 */
public class OneoffTask extends Task {
    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder);
        if (builder.windowStart == -1L || builder.windowEnd == -1L) {
            throw new IllegalArgumentException("Must specify an execution window using setExecutionWindow.");
        }
        if (builder.windowStart >= builder.windowEnd) {
            throw new IllegalArgumentException("Window start must be shorter than window end.");
        }
        this.windowStart = builder.windowStart;
        this.windowEnd = builder.windowEnd;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder extends Task.Builder {
        private long windowStart = -1L;
        private long windowEnd = -1L;

        public Builder() {
            this.isPersisted = false;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            this.windowStart = windowStartDelaySeconds;
            this.windowEnd = windowEndDelaySeconds;
            return this;
        }

        public Builder setService(Class<? extends GcmTaskService> gcmTaskService) {
            this.serviceName = gcmTaskService.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            this.requiredNetworkState = requiredNetworkState;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        public Builder setPersisted(boolean isPersisted) {
            this.isPersisted = isPersisted;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
