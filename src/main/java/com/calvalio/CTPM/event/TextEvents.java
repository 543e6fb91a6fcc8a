/*
 * Wraps a text string in an event; the field can be reassigned.
 */
package com.calvalio.CTPM.event;

public class TextEvents {
    public static class TextEvent {
        public String text;

        public TextEvent(String text) {
            this.text = text;
        }
    }
}
