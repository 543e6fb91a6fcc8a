package com.calvalio.CTPM.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.tutorial.CommuteAddressCellViewHolder;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.ui.ListenableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the commute address search. Each row is a found address; tapping it sets the home or
 * work address, as given by the address type. The selection listener hears when a search result
 * has been shown, found or not.
 */
public class AddressAdapter extends RecyclerView.Adapter<CommuteAddressCellViewHolder> implements ListenableAdapter {
    private final String addressType;
    private final TransitActivity activity;
    private final List<Placemark> items = new ArrayList<>();
    /**
     * Optional. A refresh that happens before it is set ends unheard.
     */
    private SelectionListener selectionListener;

    public AddressAdapter(String addressType, TransitActivity activity) {
        this.addressType = addressType;
        this.activity = activity;
        // Every refresh ends a search, whether it brought results or showEmpty.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (selectionListener != null) {
                    // onChanged comes from notifyDataSetChanged only, not from the range
                    // notifications.
                    selectionListener.onLoadingDone();
                }
            }
        });
    }

    public void setSelectionListener(SelectionListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    @Override
    public CommuteAddressCellViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_commute_address, parent, false);
        return new CommuteAddressCellViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CommuteAddressCellViewHolder holder, int position) {
        holder.bindData(items.get(position), addressType, activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void addItems(List<Placemark> placemarks) {
        // Neither addItems nor clearItems notifies. Rows and onLoadingDone appear only once
        // notifyDataSetChanged is called.
        items.addAll(placemarks);
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public void showEmpty() {
        // Clears and notifies in one step, so an empty result still ends the search for the
        // listener.
        items.clear();
        notifyDataSetChanged();
    }

    public interface SelectionListener {
        /**
         * A search has finished and its results, possibly none, are shown.
         */
        void onLoadingDone();
    }
}
