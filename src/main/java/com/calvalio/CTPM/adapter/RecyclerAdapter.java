package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.places.model.GeoPoint;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.SaveLocationDialog;
import com.calvalio.CTPM.event.PlacemarkEvents;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.service.GeocoderTask;
import com.calvalio.CTPM.service.PlaceLookupTask;
import com.calvalio.CTPM.ui.SectionTitle;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.PlacemarkSearchFilter2;
import com.calvalio.CTPM.util.RouteImageUtility;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * Search suggestions: section titles and places, as PlacemarkSearchFilter2 publishes them. A tap
 * on a place posts PlacemarkUpdate once the place has a position, looking it up first when it has
 * only a place reference or, for the clipboard, only an address; the direction button posts it
 * with the directions action. A long press offers to save the place as a favorite.
 */
public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Title rows reuse the title cell of RouteAdapter. Every other location type is a place row.
     */
    private static final int TYPE_TITLE = 0;
    private static final int TYPE_PLACE = 1;

    private final Context context;
    private final List<Placemark> items = new ArrayList<>();
    private final PlacemarkSearchFilter2 filter;
    private boolean autoFilter;
    private FragmentManager fragmentManager;
    /**
     * Point that subtitles measure distances from; far places show only their city or country.
     */
    private LatLng location = new LatLng(0, 0);

    public RecyclerAdapter(Context context, boolean autoFilter, int screenStatId) {
        this.context = context;
        this.autoFilter = autoFilter;
        this.filter = new PlacemarkSearchFilter2(context, this, autoFilter);
    }

    @Override
    public PlacemarkSearchFilter2 getFilter() {
        return filter;
    }

    /**
     * Rows are appended without notifying. Whoever fills the list must notify afterwards, as with
     * clearItems.
     */
    public void addItems(List<Placemark> placemarks) {
        items.addAll(placemarks);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * With auto filtering, a new current place or search point refreshes the suggestions at once.
     */
    public void setAutoFilter(boolean autoFilter) {
        // This is read by setLocation and setPlacemark, which refresh at once only while it is
        // set.
        this.autoFilter = autoFilter;
    }

    /**
     * Whether the suggestions offer to choose the place on the map.
     */
    public void setFlag(boolean flag) {
        filter.setShowHistory(flag);
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setLocation(LatLng location) {
        // A null location is ignored and the previous point is kept.
        if (location == null) {
            return;
        }
        this.location = location;
        // The filter gets the new point before any refresh, so the refreshed suggestions already
        // use it.
        filter.setSearchLocation(location);
        if (autoFilter) {
            filter.refreshAdapter();
        }
    }

    /**
     * The user's current place, which the history suggestions are ordered around.
     */
    public void setPlacemark(Placemark placemark) {
        filter.setCurrentPlacemark(placemark);
        // Only an exact (0, 0) counts as unset. A point given by setLocation is never replaced by
        // the current place.
        if (placemark != null && (location.latitude == 0 && location.longitude == 0)) {
            location = placemark.getLatLng();
        }
        if (autoFilter) {
            filter.refreshAdapter();
        }
    }

    /**
     * Gives the placemark the position of the looked-up place.
     */
    public static void updatePlacemarkLocation(Placemark placemark, GeoPoint point) {
        // The placemark is changed in place, so the row and any event holding it see the new
        // position.
        placemark.setLatitude(point.getLatitude());
        placemark.setLongitude(point.getLongitude());
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getLocationType() == Placemark.LocationType.TITLE ? TYPE_TITLE : TYPE_PLACE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_TITLE) {
            SectionTitle title = new SectionTitle(parent.getContext());
            title.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new RouteAdapter.TitleHolder(title);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_suggestion, parent, false);
        return new SuggestionHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Placemark placemark = items.get(position);
        if (holder instanceof RouteAdapter.TitleHolder) {
            ((RouteAdapter.TitleHolder) holder).title.setTitle(placemark.getName().toUpperCase());
        } else {
            ((SuggestionHolder) holder).bind(placemark);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Posts the choice once the place has a position. Prompt rows such as the ones asking for the
     * calendar or contacts have none and are posted as they are.
     */
    private void select(final Placemark placemark, final long action) {
        // The lookup runs only when there is a place reference and the position is exactly (0, 0).
        // A place already looked up posts at once. The post arrives later, from the callback.
        if (placemark.getGoogleReference() != null && placemark.getLatitude() == 0 && placemark.getLongitude() == 0) {
            new PlaceLookupTask(context, placemark.getGoogleReference(), new PlaceLookupTask.Callback() {
                @Override
                public void onResult(GeoPoint mapLocation) {
                    // A place that cannot be found is not selected.
                    if (mapLocation != null) {
                        updatePlacemarkLocation(placemark, mapLocation);
                        post(placemark, action);
                    }
                }
            }).execute();
        } else if (placemark.getLocationType() == Placemark.LocationType.CLIPBOARD && !NumberFormatUtils.isEmpty(placemark.getAddress())) {
            // A clipboard entry with an address is geocoded first. If the address cannot be found,
            // nothing is posted.
            new GeocoderTask(context, new GeocoderTask.GeocodeListener() {
                @Override
                public void onResult(com.geocoding.api.GeoPoint point) {
                    if (point != null) {
                        placemark.setLatitude(point.getLatitude());
                        placemark.setLongitude(point.getLongitude());
                        post(placemark, action);
                    }
                }
            }).execute(placemark.getAddress());
        } else {
            post(placemark, action);
        }
    }

    /**
     * action is 0 for a plain tap and R.id.action_directions_here for the directions button.
     */
    private static void post(Placemark placemark, long action) {
        EventBus.getDefault().post(new PlacemarkEvents.PlacemarkUpdate(placemark, action));
    }

    /**
     * Offers to save the place as a favorite; the suggestions are refreshed once it is saved.
     */
    private void showSaveDialog(Placemark placemark) {
        // The stamp is posted before the manager check, so it is sent even when the dialog cannot
        // be shown.
        EventBus.getDefault().post(new PlacemarkEvents.PlacemarkStamped(placemark, System.currentTimeMillis()));
        // Showing a dialog after the state is saved would throw, so the offer is skipped then.
        if (fragmentManager == null || fragmentManager.isStateSaved()) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable("placemark", placemark);
        SaveLocationDialog dialog = new SaveLocationDialog();
        dialog.setArguments(args);
        dialog.show(fragmentManager, "save_location");
        dialog.setListener(new SaveLocationDialog.SaveListener() {
            @Override
            public void onLocationSaved(DialogInterface dialogInterface, Placemark saved) {
                // After a save, the sharing systems are updated and the suggestions refreshed, so
                // the new favorite shows up.
                TransitLib.getInstance(context).updateSharingSystems(true);
                filter.refreshAdapter();
            }
        });
    }

    /**
     * Row of one place: its icon, title and subtitle, and a button for directions to it.
     */
    class SuggestionHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        @BindView(R.id.suggestion_icon)
        ImageView icon;
        @BindView(R.id.suggestion_title)
        TextView title;
        @BindView(R.id.suggestion_subtitle)
        TextView subtitle;
        @BindView(R.id.suggestion_directions)
        ImageView directions;
        /**
         * This is null until the first bind, which is why both click handlers check it.
         */
        private Placemark placemark;

        SuggestionHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            directions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (placemark != null) {
                        select(placemark, R.id.action_directions_here);
                    }
                }
            });
        }

        void bind(Placemark placemark) {
            this.placemark = placemark;
            title.setText(placemark.getTitle());

            CharSequence subtitleText = placemark.getSubtitle(location);
            subtitle.setText(subtitleText);
            // A null or empty subtitle hides the line, so the title has the row to itself.
            subtitle.setVisibility(NumberFormatUtils.isEmpty(subtitleText == null ? null : subtitleText.toString()) ? View.GONE : View.VISIBLE);

            // The icon is cleared first, so a recycled row shows no old icon when the place has
            // neither a favorite type nor an image.
            icon.setImageDrawable(null);
            if (placemark.getFavoriteType() != Placemark.FavoriteType.NONE) {
                icon.setImageResource(placemark.getFavoriteType().getGutterIconId());
            } else if (!NumberFormatUtils.isEmpty(placemark.getImage())) {
                RouteImageUtility.loadPlacemarkImage(itemView.getContext(), placemark, icon);
            }

            // Only places with a position can be routed to from the row.
            boolean located = placemark.getLatitude() != 0 || placemark.getLongitude() != 0 || placemark.getGoogleReference() != null;
            directions.setVisibility(located ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View v) {
            if (placemark != null) {
                select(placemark, 0);
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // Only real places can be saved; prompts and the user's own position cannot.
            if (placemark == null || placemark.getLatitude() == 0 || placemark.getLocationType() == Placemark.LocationType.REAL) {
                return false;
            }
            showSaveDialog(placemark);
            return true;
        }
    }
}
