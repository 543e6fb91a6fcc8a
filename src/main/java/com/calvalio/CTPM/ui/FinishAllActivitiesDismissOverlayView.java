/*
 * Dismiss overlay that records its host activity's result: showing it sets RESULT_CANCELED, and a
 * click sets RESULT_OK after the default click handling. The view's context must be an Activity,
 * or both casts throw ClassCastException.
 */
package com.calvalio.CTPM.ui;

import android.app.Activity;
import android.content.Context;
import android.support.wearable.view.DismissOverlayView;
import android.util.AttributeSet;

/**
 * A custom {@link DismissOverlayView} that sets {@link Activity#RESULT_OK} on the hosting
 * activity when clicked and {@link Activity#RESULT_CANCELED} from {@link #show()}.
 */
public class FinishAllActivitiesDismissOverlayView extends DismissOverlayView {
    public FinishAllActivitiesDismissOverlayView(Context context) {
        super(context);
    }

    public FinishAllActivitiesDismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FinishAllActivitiesDismissOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void show() {
        super.show();
        ((Activity) getContext()).setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public boolean performClick() {
        super.performClick();

        ((Activity) getContext()).setResult(Activity.RESULT_OK);
        // Reports the click as handled whatever the superclass returned.
        return true;
    }
}
