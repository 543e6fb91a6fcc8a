package com.calvalio.CTPM.ui;

import com.calvalio.CTPM.model.cpp.Placemark;

import java.util.List;

/**
 * A list of placemarks that a filter fills: it is cleared, given the results, then told to
 * refresh, or told that there is nothing to show.
 */
public interface ListenableAdapter {
    void addItems(List<Placemark> items);

    /**
     * Called before the new results are added, so results of an earlier filter do not stay in the
     * list.
     */
    void clearItems();

    void notifyDataSetChanged();

    /**
     * Shows that the search found nothing.
     */
    void showEmpty();
}
