package com.calvalio.CTPM.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.SlidingMapCell;
import com.calvalio.CTPM.adapter.cells.riding.LegRidingCellHolder;
import com.calvalio.CTPM.adapter.cells.riding.RidingMapCell;
import com.calvalio.CTPM.adapter.cells.riding.SummaryRidingCellHolder;
import com.calvalio.CTPM.model.cpp.riding.LegViewModel;
import com.calvalio.CTPM.model.cpp.riding.SummaryViewModel;
import com.calvalio.CTPM.ui.TransitRecyclerView;

/**
 * The riding screen's list over the map: the map cell, then the trip summary, then one row per
 * leg. The views given as floating views float over the list and move with the map cell.
 */
public class RidingModeAdapter extends TransitRecyclerView.ScrollingAdapter<Object> {
    private static final int TYPE_SUMMARY = 0;
    private static final int TYPE_LEG = 1;

    private final TransitActivity activity;
    /**
     * This is not final, because setFloatingViews only reaches map cells made after the call.
     * createHeaderCell reads it then.
     */
    private View[] floatingViews;

    public RidingModeAdapter(TransitActivity activity, View[] floatingViews) {
        // The scrolling base is given the activity's map, which the header cell is a window onto.
        super(ButterKnife.findById(activity, R.id.map));
        this.activity = activity;
        this.floatingViews = floatingViews;
    }

    /**
     * Views of a new layout to float over the list; they are given to the map cell when it is
     * made.
     */
    public void setFloatingViews(View[] floatingViews) {
        this.floatingViews = floatingViews;
    }

    /**
     * Replaces the row's item in place, such as the summary at row 0.
     */
    public void updateItem(int position, SummaryViewModel model) {
        setItem(position, model);
    }

    @Override
    protected SlidingMapCell createHeaderCell(ViewGroup parent) {
        // The map cell is an empty window onto the map; RidingMapCell sets its height.
        View mapWindow = new View(parent.getContext());
        // At height 0 the window takes no space until RidingMapCell sets its height.
        mapWindow.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        return new RidingMapCell(mapWindow, parent, activity, floatingViews);
    }

    @Override
    protected RecyclerView.ViewHolder createCell(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_SUMMARY) {
            View view = inflater.inflate(R.layout.cell_summary_riding, parent, false);
            // The layout starts hidden (the minimized summary waits to be shown); the row is always shown.
            view.setVisibility(View.VISIBLE);
            // The full summary floats above the list, so the row in the list is the compact one.
            return new SummaryRidingCellHolder(view, true);
        }
        View view = inflater.inflate(R.layout.cell_leg_riding, parent, false);
        return new LegRidingCellHolder(view);
    }

    @Override
    protected int getCellViewType(int position, Object item) {
        // Anything that is not a summary is treated as a leg. bindCell casts it to LegViewModel,
        // so another kind of item fails there.
        return item instanceof SummaryViewModel ? TYPE_SUMMARY : TYPE_LEG;
    }

    @Override
    protected void bindCell(RecyclerView.ViewHolder holder, int position, Object item) {
        // The holder type follows getCellViewType through createCell, so the casts below match the
        // item.
        if (holder instanceof SummaryRidingCellHolder) {
            ((SummaryRidingCellHolder) holder).bind((SummaryViewModel) item);
        } else {
            ((LegRidingCellHolder) holder).bind((LegViewModel) item);
        }
    }
}
