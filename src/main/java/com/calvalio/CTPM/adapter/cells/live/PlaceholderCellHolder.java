/*
 * Holds a list row with no data of its own; refresh does nothing.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class PlaceholderCellHolder extends RecyclerView.ViewHolder {

    public PlaceholderCellHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void refresh() {

    }
}
