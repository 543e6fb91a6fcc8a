/*
 * Shows nearby routes in a list whose first row is always a map header cell, followed by title,
 * route and done-button rows chosen from each entry's mode. `setRoutes` replaces the entries and
 * rebinds the list. It then measures one inflated copy of each row layout, derives a total sheet
 * height from those heights, enables list scrolling only for longer lists and posts the height on
 * EventBus. Every call to `getItemCount` also pushes that height to the bound header cell as its
 * sheet offset.
 */
package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.nearby.SpaceNearbyCellHolder;
import com.calvalio.CTPM.adapter.cells.tutorial.RouteCellHolder;
import com.calvalio.CTPM.adapter.cells.tutorial.RouteDoneCellHolder;
import com.calvalio.CTPM.adapter.cells.tutorial.RouteTitleCellHolder;
import com.calvalio.CTPM.event.CountEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.ui.TransitLinearLayoutManager;
import com.calvalio.CTPM.util.DimensionUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class NearbyRoutesAdapter extends RecyclerView.Adapter {

    private TransitActivity activity;
    private Context context;
    private FrameLayout frame;
    private List<NearbyRoute> routes = new ArrayList<>();
    /**
     * -1 means no title row has been bound since the last `setRoutes`. The first title bound
     * afterwards records its position, and only that row is bound as the primary title.
     */
    private int titlePosition = -1;
    private TransitLinearLayoutManager layoutManager;
    private SpaceNearbyCellHolder spaceCellHolder;
    private int totalHeight;
    private int routeHeight;
    private int doneHeight;
    private int titleHeight;

    public NearbyRoutesAdapter(TransitActivity activity, Context context,
                               FrameLayout frame, RecyclerView routesList) {
        this.activity = activity;
        this.context = context;
        this.frame = frame;
        // The cast requires the list to already have a `TransitLinearLayoutManager` set; any other
        // manager throws `ClassCastException` here.
        this.layoutManager = (TransitLinearLayoutManager) routesList.getLayoutManager();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder viewHolder;

        // Types come from `getItemViewType`: 0 is the header, 1 a route, 2 a title, and anything
        // else falls through to the done row.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_space_nearby, parent, false);
            viewHolder = new SpaceNearbyCellHolder(view, parent, activity);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_route, parent, false);
            viewHolder = new RouteCellHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_route_title, parent, false);
            viewHolder = new RouteTitleCellHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_route_done, parent, false);
            viewHolder = new RouteDoneCellHolder(view);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SpaceNearbyCellHolder) {
            // The bound header is kept so that `updateSpaceCell` and `getItemCount` can reach it
            // later; it stays null until position 0 has been bound.
            spaceCellHolder = (SpaceNearbyCellHolder) holder;

            spaceCellHolder.setSheetVisible(true);

            updateSpaceCell();
        } else if (holder instanceof RouteTitleCellHolder) {
            if (titlePosition == -1) {
                // The first title bound records its position and overwrites the measured
                // `titleHeight` with the live view height, which `getHeight` reports as 0 if the
                // view has not been laid out yet.
                titlePosition = position;
                titleHeight = holder.itemView.getHeight();
            }
            ((RouteTitleCellHolder) holder).bindTitle(
                    routes.get(position).getShortName(),
                    titlePosition == position);
        } else if (holder instanceof RouteDoneCellHolder) {
            ((RouteDoneCellHolder) holder).initListeners();
            doneHeight = holder.itemView.getHeight();
        } else {
            ((RouteCellHolder) holder).bindRoute(context, routes.get(position));
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is the header whatever `routes.get(0)` holds, so the route list reserves
        // index 0 for it. A null entry elsewhere becomes type 1. For example, modes [any, "title",
        // "bus", "done_button"] give types 0, 2, 1, 3.
        return position == 0 ? 0 :
                routes.get(position) != null &&
                        routes.get(position).getMode().equals("title") ? 2 :
                        routes.get(position) != null &&
                                routes.get(position).getMode().equals("done_button") ? 3 : 1;
    }

    public void updateSpaceCell() {
        // Does nothing until a header cell has been bound.
        if (spaceCellHolder != null) {
            spaceCellHolder.setShadowLineVisible(false);
            spaceCellHolder.setExpanded(true);
            spaceCellHolder.setFloatingButtonVisible(false);
        }
    }

    public int getTotalHeight() {
        return this.totalHeight;
    }

    @Override
    public int getItemCount() {
        // `RecyclerView` calls this often, so the header's sheet offset is refreshed as a side
        // effect with whatever `totalHeight` the last `setRoutes` computed (0 before the first
        // call).
        if (spaceCellHolder != null) {
            spaceCellHolder.setSheetOffset(totalHeight, true);
        }
        return routes.size();
    }

    public void setRoutes(List<NearbyRoute> routes) {
        // Reset so the first title bound from the new data becomes the primary title again.
        titlePosition = -1;
        this.routes.clear();
        this.routes.addAll(routes);

        // Rebinding is only scheduled here. The measuring below runs on detached copies of the
        // layouts, not on the list's rows.
        notifyDataSetChanged();

        // Measure the cell heights
        frame.measure(-2, -2);
        LayoutInflater inflater = LayoutInflater.from(context);

        // Each layout is inflated without a parent purely to read its measured height as a
        // template for one row of that kind.
        View routeView = inflater.inflate(R.layout.cell_route, null, false);
        routeView.measure(-1, -2);
        this.routeHeight = routeView.getMeasuredHeight();

        View doneCellView = inflater.inflate(R.layout.cell_route_done, null, false);
        doneCellView.measure(-1, -2);
        this.doneHeight = doneCellView.getMeasuredHeight();

        View titleCellView = inflater.inflate(R.layout.cell_route_title, null, false);
        titleCellView.measure(-1, -2);
        this.titleHeight = titleCellView.getMeasuredHeight();

        // The count excludes the header slot at index 0.
        int itemCount = routes.size() - 1;
        // Header, title, route and done entries give 3 rows, so the sheet fits exactly one of each
        // plus 8dp. Any other count adds about half a route row instead: a `routeHeight` of 180
        // adds (int)(180 / 1.8F) = 100.
        if (itemCount == 3) {
            this.totalHeight = routeHeight + this.titleHeight + doneHeight + DimensionUtils.dpToPxInt(8, context);
        } else {
            this.totalHeight = routeHeight + this.titleHeight + (int) (routeHeight / 1.8F);
        }

        // With 3 or fewer rows the sheet height already covers the content, so scrolling is turned
        // off.
        layoutManager.setScrollEnabled(itemCount > 3);

        // Publish the new total height
        EventBus.getDefault().post(new CountEvents.CountUpdated(totalHeight));
    }
}
