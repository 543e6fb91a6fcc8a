/*
 * Dialog listing the stops of a trip plan, so the user can pick a destination for riding mode.
 * onViewCreated reads the trip, route and selected stop from the arguments, styles the list and
 * marker with the route, and restarts a loader that builds the stop array. onLoadFinished fills
 * the adapter and marks the selected stop. Clicking any stop except the first binds to
 * RidingModeService, sets that stop as its destination, and dismisses the dialog.
 */
package com.calvalio.CTPM.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.OnItemClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.StopAdapter;
import com.calvalio.CTPM.loader.TripStopListLoader;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.service.RidingModeService;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.ui.drawables.StopMarkerDrawable;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.ListViewStyler;

public class StopListDialog extends BaseLayoutDialog implements LoaderManager.LoaderCallbacks<Stop[]>
{
    @BindView(R.id.stop_image) protected ImageView image;
    @BindView(R.id.stop_list) protected ListView listView;
    @BindView(R.id.loading_container) protected View loadingContainer;
    @BindView(R.id.loading_spinner) protected ImageView loading;
    /**
     * Kept across view recreation and created only when null, so the same adapter is reattached to
     * each new list view.
     */
    private StopAdapter adapter;
    private ProgressDrawable loadingDrawable;
    private TripPlan tripPlan;
    private NearbyRoute route;
    private Stop selectedStop;

    public StopListDialog()
    {
        super(R.layout.dialog_stop_list);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        if (adapter == null)
        {
            adapter = new StopAdapter(getContext(), true);
        }
        listView.setAdapter(adapter);

        Bundle args = getArguments();
        // All three values are read only when "trip" is present; otherwise the fields keep
        // whatever they held before.
        if (args != null && args.containsKey("trip"))
        {
            tripPlan = (TripPlan) args.getSerializable("trip");
            route = (NearbyRoute) args.getSerializable("route");
            selectedStop = (Stop) args.getSerializable("stop");
        }

        StopMarkerDrawable drawable = new StopMarkerDrawable(view.getContext());
        drawable.setPosition(0, 1, 0, 0);

        // Without a route, the adapter, the marker and the list keep their default colors.
        if (route != null)
        {
            adapter.setRoute(route);
            drawable.setRoute(route);
            ListViewStyler.applyColor(listView, route.getColor());
        }

        image.setImageDrawable(drawable);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // Reuses a drawable already set on the spinner and builds one only when none is set.
            // The cast requires any existing drawable to be a ProgressDrawable.
            loadingDrawable = (ProgressDrawable)loading.getDrawable();
            if (loadingDrawable == null)
            {
                float thickness = getContext().getResources().getDimension(R.dimen.small_progress_width);
                int color = ContextCompat.getColor(getContext(), R.color.main_text_color);
                loadingDrawable = new ProgressDrawable(color, thickness);
                loading.setImageDrawable(loadingDrawable);
            }
        }
        // restartLoader discards any earlier result, so each new view reloads with the current
        // tripPlan.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override public Loader<Stop[]> onCreateLoader(int id, Bundle args)
    {
        // The spinner is shown only where a ProgressDrawable exists, that is API 14 and up.
        if (loadingDrawable != null)
        {
            loadingDrawable.start();
            loadingContainer.setVisibility(View.VISIBLE);
        }
        return new TripStopListLoader(getContext(), tripPlan);
    }

    @Override public void onLoaderReset(Loader<Stop[]> loader)
    {

    }

    @Override public void onLoadFinished(Loader<Stop[]> m, Stop[] stops)
    {
        showStops(m, stops);
    }

    public void showStops(Loader<Stop[]> loader, Stop[] stops)
    {
        if (loadingDrawable != null)
        {
            loadingDrawable.stop();
            loadingContainer.setVisibility(View.GONE);
        }

        adapter.clear();
        // Beyond eight stops, the list height is fixed to eight rows of dpToPxInt(50) each. For
        // example, twelve stops show eight rows and the other four scroll.
        if (stops.length > 8)
        {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = DimensionUtils.dpToPxInt(50, getContext()) * 8;
            listView.setLayoutParams(params);
        }

        // Stop ids are compared with ==, and if several stops match, the last match wins.
        int selected = -1;
        for (int i = 0; i < stops.length; i++)
        {
            adapter.add(stops[i]);
            if (selectedStop != null)
            {
                if (stops[i].getId() == selectedStop.getId())
                {
                    selected = i;
                }
            }
        }

        // Without a matching stop, the last one is selected
        int stopIndex = selected == -1 ? adapter.getCount() - 1 : selected;


        // For example, five stops with no match give stopIndex 4, the last row. An empty array
        // leaves stopIndex at -1.
        adapter.setStartPosition(0);
        adapter.setSelectedPosition(stopIndex);
        adapter.setShowSelection(true);
    }

    @OnItemClick(R.id.stop_list) public void onStopClick(AdapterView<?> parent, int position)
    {
        // Positions past the adapter's count are ignored, and position 0, the first stop, cannot
        // be chosen as a destination.
        if (parent.getAdapter().getCount() > position)
        {
            if (position != 0)
            {
                final Stop stop = (Stop) parent.getAdapter().getItem(position);
                if (stop != null)
                {
                    Intent intent = new Intent(getContext(), RidingModeService.class);
                    final Context appContext = getContext().getApplicationContext();
                    // BIND_AUTO_CREATE starts the service if needed. The destination is set later,
                    // when onServiceConnected runs.
                    appContext.bindService(intent, new ServiceConnection()
                    {
                        @Override public void onServiceConnected(ComponentName name, IBinder service)
                        {
                            ((RidingModeService.RideBinder)service).setDestination(stop);
                            // The dialog may already be detached when the connection arrives, so
                            // the application context that made the binding unbinds it.
                            appContext.unbindService(this);
                        }

                        @Override public void onServiceDisconnected(ComponentName name)
                        {

                        }
                    }, Context.BIND_AUTO_CREATE);
                    // The dialog is dismissed without waiting for the connection. stop is final,
                    // so the callback still has it after the dialog is gone.
                    dismiss();
                }
            }
        }
    }
}
