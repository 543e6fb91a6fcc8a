/*
 * Shows a schedule section header by setting the key of a ValueOrKey entry, upper-cased, as the
 * title of the row view.
 */
package com.calvalio.CTPM.adapter.cells.schedule;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.calvalio.CTPM.model.ValueOrKey;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.ui.SectionTitle;

public class ScheduleSectionCellHolder extends RecyclerView.ViewHolder {

    private SectionTitle titleView;

    public ScheduleSectionCellHolder(View v) {
        super(v);
        // The row's root view must itself be a SectionTitle, or this cast fails.
        titleView = (SectionTitle) v;
    }

    public void bind(ValueOrKey<ScheduleItem> valueOrKey) {
        // The key is upper-cased with the default locale. A null key would throw here.
        titleView.setTitle(valueOrKey.getKey().toUpperCase());
    }
}
