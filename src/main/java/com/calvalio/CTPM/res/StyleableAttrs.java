package com.calvalio.CTPM.res;

import com.calvalio.CTPM.R;

/**
 * Attribute arrays for the custom views that read their XML attributes by index. Each array is
 * the one aapt builds from res/values/attrs.xml; public.xml pins the attribute ids so that the
 * index order below stays the order the views read.
 */
public final class StyleableAttrs {

    /** 0 avatarSize, 1 badgeSize, 2 avatarMargin, 3 badgePadding, 4 badgeColor. */
    public static final int[] AvatarView = R.styleable.AvatarView;

    /**
     * 0 text size, 1 text color, 2 selected text color (unused), 3 fade color, 4 max value,
     * 5 min value, 6 value, 7 item spacing, 8 side items.
     */
    public static final int[] HorizontalNumberPicker = R.styleable.HorizontalNumberPicker;

    /**
     * Holds only constants, so no instance is made. Reordering attributes in attrs.xml changes the
     * indices listed above.
     */
    private StyleableAttrs() {
    }
}
