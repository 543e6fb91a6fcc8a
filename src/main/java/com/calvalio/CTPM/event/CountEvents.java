/*
 * Defines a count reset event with no data and an event that carries the new count.
 */
package com.calvalio.CTPM.event;

public class CountEvents {
    public static class CountReset {

    }

    public static class CountUpdated {
        public final int count;

        public CountUpdated(int count) {
            this.count = count;
        }
    }
}
