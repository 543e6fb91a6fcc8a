// Stand-in for the Wearable Support Library: android.support.wearable.view.DismissOverlayView (not served by any registry).
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The overlay a watch app shows on a long press to offer leaving. It starts hidden; show()
 * shows it; a tap on it finishes the activity (posted, after the tap is handled).
 */
public class DismissOverlayView extends FrameLayout {

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DismissOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setVisibility(GONE);
        setClickable(true);
        setOnClickListener(v -> {
            setVisibility(GONE);
            if (getContext() instanceof Activity) {
                post(((Activity) getContext())::finish);
            }
        });
    }

    public void show() {
        setVisibility(VISIBLE);
        bringToFront();
    }
}
