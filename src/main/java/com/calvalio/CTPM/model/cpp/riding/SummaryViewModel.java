/*
 * Holds the trip summary card: text, durations, icon, color, sort order, reminder type, visibility
 * and action buttons. It is built either as a placeholder or from integer codes.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.calvalio.CTPM.util.NumberFormatUtils;

public class SummaryViewModel {
    public enum ImageType {
        FAVORITE, LOCAL, URL, TRANSIT
    }

    public enum ReminderType {
        BeforeLeaving,
        BeforeDeparture
    }

    public String title;
    public String detail;
    public String footer;
    public String subtitle;
    public int walkDuration;
    public int duration;
    public ImageType imageType;
    public String iconName;
    public int color;
    public int sortOrder;
    public ReminderType reminderType;
    public boolean visible;
    public ActionViewModel[] actions;

    /**
     * The placeholder has a single-space title, a fixed background color, an empty but non-null
     * action array, and is visible.
     */
    public SummaryViewModel() {
        this.title = " ";
        this.color = 0xFFF3F5FA;
        this.actions = new ActionViewModel[0];
        this.visible = true;
    }

    public SummaryViewModel(String title, String subtitle, String detail, String iconName, String footer, int walkDuration, int duration, int imageType, int color, int reminderType, int sortOrder, boolean visible, ActionViewModel[] actions) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.iconName = iconName;
        this.footer = footer;
        this.walkDuration = walkDuration;
        this.duration = duration;
        this.color = color;
        this.sortOrder = sortOrder;
        this.duration = duration;
        // This index is unchecked, so reminderType must be 0 or 1 or the constructor throws.
        this.reminderType = ReminderType.values()[reminderType];
        // imageType is range-checked and stays null outside 0 to 3. A FAVORITE with an empty icon
        // name falls back to the generic pin icon, which is set after iconName so that it sticks.
        if (imageType >= 0 && imageType < ImageType.values().length) {
            this.imageType = ImageType.values()[imageType];
            if (this.imageType == ImageType.FAVORITE && NumberFormatUtils.isEmpty(iconName)) {
                this.iconName = "pin-location-small-icon-generic";
            }
        }
        this.visible = visible;
        this.actions = actions;
    }
}
