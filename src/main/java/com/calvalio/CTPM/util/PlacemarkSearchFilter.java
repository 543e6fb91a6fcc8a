/*
 * Android Filter that searches routes for the typed text through the TransitLib singleton and puts
 * the matching placemarks into a PlacemarkAdapter2. The search runs in performFiltering on the
 * filter's worker thread, and publishResults then updates the adapter on the UI thread.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.widget.Filter;

import com.calvalio.CTPM.adapter.PlacemarkAdapter2;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.SearchResults;

import java.util.List;

/**
 * Searches the known routes for the typed text and publishes the matching placemarks to the adapter.
 *
 */
public class PlacemarkSearchFilter extends Filter {

    private Context context;
    private PlacemarkAdapter2 adapter;

    public PlacemarkSearchFilter(Context context, PlacemarkAdapter2 adapter) {
        this.context = context;
        this.adapter = adapter;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults results = new FilterResults();

        SearchResults searchResults = search(constraint.toString());
        List<Placemark> routeResults = searchResults.getRoutePlacemarks(context);

        results.values = routeResults;
        // The count mirrors the list size so publishResults can tell an empty search from one with
        // matches.
        results.count = routeResults.size();

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Clearing first means a search with no matches leaves the adapter empty, which is then
        // signalled as invalidated rather than changed.
        adapter.clear();

        if (results != null && results.count > 0) {
            adapter.setItems((List<Placemark>) results.values);

            adapter.notifyDataSetChanged();
        }
        else {
            adapter.notifyDataSetInvalidated();
        }
    }

    private SearchResults search(String constraint) {
        return TransitLib.getInstance(context).searchRoutes(constraint);
    }

}
