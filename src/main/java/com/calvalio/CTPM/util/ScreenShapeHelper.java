package com.calvalio.CTPM.util;

import android.content.res.Resources;
import android.widget.ListView;

/**
 * Remembers the shape of the watch screen, which the wearable activity measures once its
 * WatchViewStub is inflated: round or square, and for a round screen with a flat bottom ("chin")
 * the height of the cut-off area as the inset.
 */
public class ScreenShapeHelper {

    private static ScreenShapeHelper instance;

    /**
     * Until the activity measures the screen, the defaults give no inset, so applyInset does
     * nothing.
     */
    private boolean round = true;
    private boolean chin = false;
    private int inset = 0;

    /**
     * One instance per process. The resources are those of the caller; the shape itself is only
     * known after setRound, setChin and setInset have been called.
     */
    public static ScreenShapeHelper getInstance(Resources resources) {
        if (instance == null) {
            instance = new ScreenShapeHelper();
        }
        return instance;
    }

    private ScreenShapeHelper() {
    }

    public boolean isRound() {
        return round;
    }

    public void setRound(boolean round) {
        this.round = round;
    }

    public void setChin(boolean chin) {
        this.chin = chin;
    }

    /**
     * Only a round screen with a chin has an inset.
     */
    public boolean hasInset() {
        // A chin inset set on a square screen is ignored.
        return round && chin && inset > 0;
    }

    public int getInset() {
        return inset;
    }

    public void setInset(int inset) {
        this.inset = inset;
    }

    /**
     * Pads the list by the inset on the sides and at the bottom, so rows stay clear of the chin.
     * The list still scrolls under the padding.
     */
    public void applyInset(ListView listView) {
        if (listView == null || !hasInset())
            return;

        // Top padding is kept, and the inset goes on left, right and bottom. For example, inset 30
        // with top 8 gives padding (30, 8, 30, 30).
        listView.setPadding(inset, listView.getPaddingTop(), inset, inset);
        // Rows can draw into the padding, so the last row scrolls up above the chin instead of
        // being cut off at the padding edge.
        listView.setClipToPadding(false);
    }
}
