/*
 * Defines small state events: a reset with no data, and changes that carry a new count, an enabled
 * flag or an index. Each value is final and set once in the constructor.
 */
package com.calvalio.CTPM.event;

public class StateEvents {

    public static class ResetEvent {

    }

    public static class CountChanged {
        public final int count;

        public CountChanged(int count) {
            this.count = count;
        }
    }

    public static class FlagChanged {
        public final boolean enabled;

        public FlagChanged(boolean enabled) {
            this.enabled = enabled;
        }
    }

    public static class IndexChanged {
        public final int index;

        public IndexChanged(int index) {
            this.index = index;
        }
    }
}
