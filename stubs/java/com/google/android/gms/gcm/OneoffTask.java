// Stand-in for Google Play services GCM: com.google.android.gms.gcm.OneoffTask (not served by any registry).
package com.google.android.gms.gcm;

/**
 * A task run once, somewhen within its execution window (seconds from now).
 */
public class OneoffTask extends Task {
    /**
     * Play services may run the task at any point up to the window end. This stub keeps only the
     * start, so the task always runs once the start's delay has passed.
     */
    private final long windowStart;

    private OneoffTask(Builder builder) {
        super(builder);
        if (builder.windowStart == -1L || builder.windowEnd == -1L) {
            throw new IllegalArgumentException("Must specify an execution window using setExecutionWindow.");
        }
        if (builder.windowStart >= builder.windowEnd) {
            throw new IllegalArgumentException("Window start must be shorter than window end.");
        }
        this.windowStart = builder.windowStart;
    }

    public long getWindowStart() {
        return windowStart;
    }

    public static class Builder extends Task.Builder {
        private long windowStart = -1L;
        private long windowEnd = -1L;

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

        /** The stand-in runs a task whatever the network and charging state. */
        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
