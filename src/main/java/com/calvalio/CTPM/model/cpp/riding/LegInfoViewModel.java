package com.calvalio.CTPM.model.cpp.riding;

/**
 * Text of one end of a riding leg (where it starts, or where it ends), as the riding list shows
 * it. The native side passes it flattened into the {@link LegViewModel} constructor.
 */
public class LegInfoViewModel {
    /**
     * Stop or place name, drawn in {@link #titleColor}.
     */
    public String title;
    /**
     * Line above the title, e.g. what to do there.
     */
    public String hint;
    /**
     * Time or duration shown beside the title.
     */
    public String detail;
    /**
     * Whether {@link #detail} carries the real-time symbol.
     */
    public boolean detailFlag;
    public boolean detailBold;
    /**
     * Markup shown under the detail: the icon of the end (an image tag) with the following
     * departures.
     */
    public String next;
    /**
     * Marks the special case of each end: on the start, the last departure of the day; on the end,
     * a title the user can tap to finish the ride.
     */
    public boolean last;
    public boolean clickable;
    public int titleColor;

    /**
     * Parameter names differ from the fields: subtitle goes to hint, duration to detail, icon to
     * next, frameColor to titleColor, and showRealTimeIcon to detailFlag.
     */
    public LegInfoViewModel(String title, String subtitle, String duration, String icon, boolean alignRight,
                            boolean bold, int frameColor, boolean showRealTimeIcon, boolean isSpecial) {
        this.title = title;
        this.hint = subtitle;
        this.detail = duration;
        this.next = icon;
        this.detailBold = bold;
        this.titleColor = frameColor;
        this.detailFlag = showRealTimeIcon;
        this.last = isSpecial;
        // Both flags come from isSpecial, so they start equal. The fields are public, though, and
        // can diverge afterwards.
        this.clickable = isSpecial;
    }
}
