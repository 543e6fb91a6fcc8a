/*
 * Lists search results as rows, choosing for each result between a route row and a plain title
 * row. routeOf resolves a result to a route: a RoutePlacemark supplies its own, and any other
 * result is looked up by feed and route id in the RouteAdapter. getItemViewType and getView both
 * rely on routeOf, so a recycled view always comes from the layout its row needs. A route row's
 * click hides the keyboard and opens the route through RouteAdapter.showRoute using the manager
 * set here. setItems and clear do not notify, so the caller must call notifyDataSetChanged
 * afterwards.
 */
package com.calvalio.CTPM.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.adapter.cells.riding.SimpleRouteCellHolder;
import com.calvalio.CTPM.model.RoutePlacemark;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.util.PlacemarkSearchFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the route search on the all-routes screen, shown like the rows of the route list.
 * Tapping a result opens the route's map, as in the route list.
 */
public class PlacemarkAdapter2 extends BaseAdapter implements Filterable {
    /**
     * The two view types keep recycled views of the route layout and the plain text layout apart.
     */
    private static final int TYPE_ROUTE = 0;
    private static final int TYPE_PLACE = 1;

    private final FragmentActivity activity;
    private final RouteAdapter routeAdapter;
    /**
     * setItems copies the given placemarks into this owned list, so later changes to the caller's
     * list do not reach the adapter.
     */
    private final List<Placemark> items = new ArrayList<>();
    private PlacemarkSearchFilter filter;
    /**
     * Read only when a route row is clicked, so setManager may be called after rows are built.
     * While it is null, showRoute still posts the event.
     */
    private FragmentManager manager;

    public PlacemarkAdapter2(FragmentActivity activity, RouteAdapter routeAdapter) {
        this.activity = activity;
        this.routeAdapter = routeAdapter;
    }

    public void setManager(FragmentManager manager) {
        this.manager = manager;
    }

    public void setItems(List<Placemark> placemarks) {
        items.clear();
        items.addAll(placemarks);
    }

    public void clear() {
        items.clear();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            // Built on first use and then reused, so the filter keeps its state between queries.
            filter = new PlacemarkSearchFilter(activity, this);
        }
        return filter;
    }

    /**
     * The route a result stands for: its own, or the route of the same feed and id in the route
     * list.
     */
    private NearbyRoute routeOf(Placemark placemark) {
        if (placemark instanceof RoutePlacemark) {
            return ((RoutePlacemark) placemark).getRoute();
        }
        // Returns null when there is no RouteAdapter or no shown route has that feed and id; the
        // row is then shown by title only.
        return routeAdapter != null ? routeAdapter.findRoute(placemark.getFeedId(), placemark.getRouteId()) : null;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Placemark getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // This must match the branch getView takes, which is why both call routeOf.
        return routeOf(items.get(position)) != null ? TYPE_ROUTE : TYPE_PLACE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Placemark placemark = items.get(position);
        NearbyRoute route = routeOf(placemark);

        if (route == null) {
            // A result that matches no known route is shown by name only.
            if (convertView == null) {
                // The root of simple_list_item_1 is a TextView, which the cast below relies on.
                convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            ((TextView) convertView).setText(placemark.getTitle());
            return convertView;
        }

        SimpleRouteCellHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_simple_route, parent, false);
            // Each inflated route view gets one listener. The no-argument getItem() inside it
            // belongs to the cell, not this adapter's getItem(int), and returns the route the
            // holder was last bound to.
            holder = new SimpleRouteCellHolder(convertView, new ClickableCell<NearbyRoute>() {
                @Override
                public void onClick(View v) {
                    TransitActivity.hideKeyboard(v);
                    RouteAdapter.showRoute(manager, getItem());
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (SimpleRouteCellHolder) convertView.getTag();
        }
        // bind runs on every call, so a recycled view shows and reports the route now at this
        // position.
        holder.bind(route);
        return convertView;
    }
}
