/*
 * Wraps a received notification in an event; the field is not final, so a receiver can replace it.
 */
package com.calvalio.CTPM.event;

import com.calvalio.CTPM.model.cpp.Notification;

public class NotificationEvents {

    public static class NotificationReceived {
        public Notification notification;

        public NotificationReceived(Notification notification) {
            this.notification = notification;
        }
    }
}
