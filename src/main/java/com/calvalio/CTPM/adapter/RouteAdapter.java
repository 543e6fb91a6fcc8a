package com.calvalio.CTPM.adapter;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.adapter.cells.riding.SimpleRouteCellHolder;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.TransitGroup;
import com.calvalio.CTPM.screen.AllRoutesScreen;
import com.calvalio.CTPM.ui.SectionTitle;
import com.calvalio.CTPM.util.NumberFormatUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * All routes, group by group: each group's title row is followed by a row for each of its routes.
 * Tapping a route opens its map.
 */
public class RouteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_ROUTE = 1;

    private final AllRoutesScreen screen;
    /**
     * Group titles (String) and routes (NearbyRoute), in display order.
     */
    private final List<Object> rows = new ArrayList<>();
    private FragmentManager manager;

    /**
     * A listener for one row: each holder keeps its own, as its bind sets the route it reports.
     */
    private ClickableCell<NearbyRoute> routeClick() {
        // A new listener is made on each call. onCreateViewHolder asks for one per holder, so no
        // two rows share one.
        return new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View v) {
                // The search field may still hold the keyboard.
                if (screen.getView() != null) {
                    TransitActivity.hideKeyboard(screen.getView());
                }
                // Without a manager, showRoute posts without checking the saved state.
                showRoute(manager, getItem());
            }
        };
    }

    public RouteAdapter(AllRoutesScreen screen, LoaderManager loaderManager) {
        this.screen = screen;
    }

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setGroups(TransitGroup[] groups) {
        rows.clear();
        for (TransitGroup group : groups) {
            // Groups without routes get no title either.
            if (group == null || group.getRoutes().isEmpty()) {
                continue;
            }
            rows.add(titleOf(group));
            // Routes keep their group order. findRoute returns the first match, so a route listed
            // in two groups is found in the earlier one.
            rows.addAll(group.getRoutes());
        }
        notifyDataSetChanged();
    }

    /**
     * The route of the given feed and id among the groups shown, or null.
     */
    public NearbyRoute findRoute(int feedId, int routeId) {
        for (Object row : rows) {
            if (row instanceof NearbyRoute && ((NearbyRoute) row).getFeedID() == feedId
                    && ((NearbyRoute) row).getGlobalRouteID() == routeId) {
                return (NearbyRoute) row;
            }
        }
        return null;
    }

    /**
     * Opens the map of the route. Nothing happens once the screen's state is saved, when no
     * screen change can be made.
     */
    static void showRoute(FragmentManager manager, NearbyRoute route) {
        // A null route is ignored. With no manager, the event is posted regardless.
        if (route == null || (manager != null && manager.isStateSaved())) {
            return;
        }
        Bundle extras = new Bundle();
        extras.putSerializable("service", route);
        extras.putBoolean("allRoute", true);
        // The map screen receives the route under "service", together with the "allRoute" flag.
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_map, extras));
    }

    private static String titleOf(TransitGroup group) {
        // Major "Bus" with minor "Express" gives "BUS EXPRESS". Minor alone gives "EXPRESS".
        // Neither gives "".
        String title = group.getMajorName() == null ? "" : group.getMajorName();
        if (!NumberFormatUtils.isEmpty(group.getMinorName())) {
            title = title.isEmpty() ? group.getMinorName() : title + " " + group.getMinorName();
        }
        return title.toUpperCase();
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position) instanceof NearbyRoute ? TYPE_ROUTE : TYPE_TITLE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TITLE) {
            SectionTitle title = new SectionTitle(parent.getContext());
            title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new TitleHolder(title);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_simple_route, parent, false);
        return new SimpleRouteCellHolder(view, routeClick());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Object row = rows.get(position);
        if (holder instanceof TitleHolder) {
            ((TitleHolder) holder).title.setTitle((String) row);
        } else {
            ((SimpleRouteCellHolder) holder).bind((NearbyRoute) row);
        }
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Stable across reloads: a route keeps the id of its feed and route id, a title the hash of
     * its text, kept apart from routes by the sign bit.
     */
    @Override
    public long getItemId(int position) {
        Object row = rows.get(position);
        if (row instanceof NearbyRoute) {
            NearbyRoute route = (NearbyRoute) row;
            // Feed 3 with route 12 gives 3 << 32 | 12 = 12884901900. The mask keeps a negative
            // route id out of the feed bits.
            return ((long) route.getFeedID() << 32) | (route.getGlobalRouteID() & 0xFFFFFFFFL);
        }
        // Two titles with the same text get the same id.
        return Long.MIN_VALUE | (row.hashCode() & 0xFFFFFFFFL);
    }

    /**
     * This is shared with RecyclerAdapter for its suggestion titles.
     */
    static class TitleHolder extends RecyclerView.ViewHolder {
        final SectionTitle title;

        TitleHolder(SectionTitle title) {
            super(title);
            this.title = title;
        }
    }
}
