/*
 * ExpandableListView that reports zero header views whenever getCount() is zero and the platform
 * count otherwise; the constructors only pass their arguments through.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class TransitExpandableListView extends ExpandableListView {
    public TransitExpandableListView(Context context) {
        super(context);
    }

    public TransitExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransitExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TransitExpandableListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * With two headers added, this returns 0 while getCount() is 0 and returns 2 once getCount()
     * is positive.
     */
    public int getHeaderViewsCount() {
        return getCount() == 0 ? 0 : super.getHeaderViewsCount();
    }
}
