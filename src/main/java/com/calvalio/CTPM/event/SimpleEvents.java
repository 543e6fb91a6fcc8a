/*
 * Defines one event with no data, told apart by its type alone.
 */
package com.calvalio.CTPM.event;

public class SimpleEvents {
    public static class PlainEvent {
        public PlainEvent() {
        }
    }
}
