package com.calvalio.CTPM.resources;

import com.calvalio.CTPM.R;

/**
 * Attribute arrays for the custom views that read their XML attributes by index. Each array is
 * the one aapt builds from res/values/attrs.xml; public.xml pins the attribute ids so that the
 * index order below stays the order the views read.
 */
public final class StyleableAttrs {

    /**
     * 0 title, 1 subtitle, 2 left icon, 3 right icon, 4 icon tint, 5 title color, 6 subtitle color,
     * 7 max width.
     */
    public static final int[] IconButton = R.styleable.IconButton;

    /** 0 max height. */
    public static final int[] MaxHeightScrollView = R.styleable.MaxHeightScrollView;

    /** 0 size in dp (7, 10 or 12). */
    public static final int[] RealTimeSymbol = R.styleable.RealTimeSymbol;

    /** 0 title. */
    public static final int[] SectionTitle = R.styleable.SectionTitle;

    /**
     * Holds only constants, so no instance is made. The index lists above must follow the
     * attribute order in attrs.xml.
     */
    private StyleableAttrs() {
    }
}
