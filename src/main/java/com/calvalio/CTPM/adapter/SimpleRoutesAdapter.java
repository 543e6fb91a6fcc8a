/*
 * Shows a fixed array of routes, one simple route cell per entry, with no header or other view
 * types. Clicks are relayed to one shared listener: each cell gets its own `ClickableCell`, which
 * copies its current route into the shared listener and then calls the listener's `onClick`.
 */
package com.calvalio.CTPM.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.adapter.cells.riding.SimpleRouteCellHolder;
import com.calvalio.CTPM.model.cpp.NearbyRoute;

public class SimpleRoutesAdapter extends RecyclerView.Adapter {

    private final ClickableCell<NearbyRoute> listener;
    private NearbyRoute[] routes;

    public SimpleRoutesAdapter(NearbyRoute[] routes, ClickableCell<NearbyRoute> listener) {
        this.routes = routes;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRoute((SimpleRouteCellHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // The array passed to the constructor must be non-null, and its length fixes the row
        // count.
        return routes.length;
    }

    public SimpleRouteCellHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.cell_simple_route, parent, false);
        // Each holder sets the route it shows on its own listener, which hands it to the shared one.
        return new SimpleRouteCellHolder(v, new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(View view) {
                // The shared listener's item is overwritten on every click, so it always holds the
                // route that was clicked last.
                listener.setItem(getItem());
                listener.onClick(view);
            }
        });
    }

    public void bindRoute(SimpleRouteCellHolder holder, int position) {
        // Every holder is assumed to be a `SimpleRouteCellHolder`, the only kind `createHolder`
        // makes.
        holder.bind(routes[position]);
    }

}
