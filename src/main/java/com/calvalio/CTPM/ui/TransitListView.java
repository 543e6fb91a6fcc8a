/*
 * ListView that reports zero header views whenever getCount() is zero and the platform count
 * otherwise; the constructors only pass their arguments through.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class TransitListView extends ListView {
    public TransitListView(Context context) {
        super(context);
    }

    public TransitListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransitListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TransitListView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * With one header added and getCount() at 0, this returns 0 rather than 1.
     */
    public int getHeaderViewsCount() {
        return getCount() == 0 ? 0 : super.getHeaderViewsCount();
    }
}
