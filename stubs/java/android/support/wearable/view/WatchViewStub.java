// Stand-in for the Wearable Support Library: android.support.wearable.view.WatchViewStub (not served by any registry).
package android.support.wearable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates its rectLayout or roundLayout (attributes of the same names), by the shape of the
 * screen, when it is attached, and then tells its listener.
 */
public class WatchViewStub extends FrameLayout {
    private int rectLayout;
    private int roundLayout;
    private boolean inflated;
    private OnLayoutInflatedListener listener;

    public WatchViewStub(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                if ("rectLayout".equals(attrs.getAttributeName(i))) {
                    rectLayout = attrs.getAttributeResourceValue(i, 0);
                } else if ("roundLayout".equals(attrs.getAttributeName(i))) {
                    roundLayout = attrs.getAttributeResourceValue(i, 0);
                }
            }
        }
    }

    public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
        this.listener = listener;
        if (inflated && listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (inflated) {
            return;
        }
        // The shape is taken from the configuration when the view is attached, unlike the
        // library's WatchViewStub, which inflates on receiving window insets and picks the layout
        // by WindowInsets.isRound().
        boolean round = getResources().getConfiguration().isScreenRound();
        int layout = round && roundLayout != 0 ? roundLayout : rectLayout;
        if (layout == 0) {
            layout = roundLayout;
        }
        if (layout != 0) {
            LayoutInflater.from(getContext()).inflate(layout, this, true);
        }
        inflated = true;
        if (listener != null) {
            listener.onLayoutInflated(this);
        }
    }

    public interface OnLayoutInflatedListener {
        void onLayoutInflated(WatchViewStub stub);
    }
}
