package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;

import lombok.Data;

/**
 * Wrapper class for push notifications and troubleshooting section notifications.
 */
@Data
public class Notification implements Serializable, Comparable<Notification> {
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 764376258815068962L;

    private NearbyRoute route;

    private int alarmId;

    private NearbyRoute.AlertSubscriptionType serviceAlertType = NearbyRoute.AlertSubscriptionType.NEVER;

    private boolean troubleshootingSection;

    /**
     * Constructor for a push notification.
     * 
     * @param route the route containing the alarm that the push notification is about
     * @param alarmID the alarm id
     * @param alertIndex the ordinal of an AlertSubscriptionType enum value, which determines
     *        whether this notification is about a service alert change
     * @param description description of the notification (not stored)
     */
    public Notification(NearbyRoute route, int alarmID, int alertIndex, String description) {
        this.route = route;
        this.alarmId = alarmID;
        // Out-of-range ordinals, including -1, keep the NEVER default, so the notification is not
        // treated as a service alert.
        if (alertIndex >= 0 && alertIndex < NearbyRoute.AlertSubscriptionType.values().length) {
            this.serviceAlertType = NearbyRoute.AlertSubscriptionType.values()[alertIndex];
        }
    }

    public Notification(boolean troubleshootingSection) {
        this.troubleshootingSection = troubleshootingSection;
        // -1 marks "no alarm"; isAlarmNotification relies on this value.
        this.alarmId = -1;
        this.route = null;
    }

    /**
     * Constructor for notification that is not a push notification.
     * 
     * @param route the route containing the alarm that this notification is about
     * @param description the description of the notification (not stored)
     */
    public Notification(NearbyRoute route, String description) {
        // Passing -1 for both alarm id and alert index means this notification is neither an alarm
        // nor a service alert.
        this(route, -1, -1, description);
    }

    /**
     * Constructor for push notification.
     * 
     * @param route the route containing the alarm that the push notification is about
     * @param alarmID the alarm id
     * @param alertIndex the ordinal of an AlertSubscriptionType enum value, which determines
     *        whether this notification is about a service alert change
     */
    public Notification(NearbyRoute route, int alarmID, int alertIndex) {
        this(route, alarmID, alertIndex, null);
    }

    public boolean isAlarmNotification() {
        return alarmId != -1;
    }

    public boolean isServiceAlertNotification() {
        return serviceAlertType != NearbyRoute.AlertSubscriptionType.NEVER;
    }

    public boolean isAnnouncementNotification() {
        // A notification counts as an announcement only when it is none of the other three kinds.
        return !isAlarmNotification() && !isServiceAlertNotification() && !isTroubleshootingSection();
    }

    /**
     * Another way to access troubleshootingSection
     */
    public boolean isTroubleshootingSection() {
        return troubleshootingSection;
    }

    @Override
    public int compareTo(Notification notification) {
        // alarm notifications first, announcements next, all others last
        int order = this.isAlarmNotification() ? 0 : this.isAnnouncementNotification() ? 1 : 2;
        int comparatorOrder = notification.isAlarmNotification() ? 0 : notification.isAnnouncementNotification() ? 1 : 2;
        // Ranks only run from 0 to 2, so the subtraction cannot overflow.
        return order - comparatorOrder;
    }

}
