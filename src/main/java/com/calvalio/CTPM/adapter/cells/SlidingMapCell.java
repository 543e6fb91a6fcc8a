package com.calvalio.CTPM.adapter.cells;

import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import butterknife.ButterKnife;

import com.google.android.gms.maps.GoogleMap;
import com.calvalio.CTPM.TransitActivity;

/**
 * Header cell of a list drawn over the map. The cell itself is a transparent window onto the map;
 * as the list scrolls by offset, the part of the map left visible shrinks, and the map padding is
 * kept so that the map centres its content in that visible part.
 */
public abstract class SlidingMapCell extends RecyclerView.ViewHolder implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Vertical scroll of the list, in px; the header has moved up by this much.
     */
    protected int offset;
    /**
     * The view holding the list, whose height is the whole area the map shows through.
     */
    protected View contentView;
    protected TransitActivity activity;
    /**
     * The map is padded for the sheet until setSheetVisible(false).
     */
    private boolean sheetVisible = true;

    public SlidingMapCell(View itemView, View contentView, TransitActivity activity) {
        super(itemView);
        this.contentView = contentView;
        this.activity = activity;
        // Binds the fields of the subclass, which use them right after this constructor.
        ButterKnife.bind(this, itemView);
    }

    /**
     * Called when the list starts showing this cell.
     */
    public void onShow() {
        updateMapPadding();
    }

    /**
     * Called when the list stops showing this cell; the map gets its whole area back.
     */
    public void onHide() {
        resetMapPadding();
    }

    public void refreshLayout() {
        updateMapPadding();
    }

    /**
     * Does nothing here, and subclasses may override it.
     */
    @Override
    public void onGlobalLayout() {
    }

    public void setOffset(int offset) {
        // An unchanged offset does not reset the map padding.
        if (this.offset != offset) {
            this.offset = offset;
            updateMapPadding();
        }
    }

    public int getContentHeight() {
        return contentView.getHeight();
    }

    /**
     * With the sheet hidden, the map is not padded at all.
     */
    public void setSheetVisible(boolean visible) {
        this.sheetVisible = visible;
        updateMapPadding();
    }

    /**
     * Pads the bottom of the map by the part of the content that covers it: the content height
     * less what is left visible of this cell. For example a 1000 px list with a 600 px cell
     * scrolled by 100 px leaves 500 px of map, so the padding is 500 px.
     */
    public void updateMapPadding() {
        GoogleMap map = activity.getGoogleMap();
        if (map == null) {
            return;
        }
        if (!sheetVisible) {
            map.setPadding(0, 0, 0, 0);
            return;
        }
        // Negative once the list has scrolled past the whole cell. For example a 600 px cell
        // scrolled by 700 px gives -100, which counts as 0, so the padding is the whole content
        // height.
        int visibleHeight = itemView.getHeight() - offset;
        // The outer bound keeps the padding at 0 when the cell is taller than the content.
        int bottom = Math.max(0, getContentHeight() - Math.max(0, visibleHeight));
        map.setPadding(0, 0, 0, bottom);
    }

    public void resetMapPadding() {
        GoogleMap map = activity.getGoogleMap();
        if (map != null) {
            map.setPadding(0, 0, 0, 0);
        }
    }

    protected void translateView(View view, float translationY) {
        ViewCompat.setTranslationY(view, translationY);
    }
}
