/*
 * Android Filter that feeds place suggestions to a RecyclerAdapter. An empty query yields history,
 * clipboard, current location and calendar entries. Typed text yields local stop matches at once
 * and, after a 400 ms pause, remote place and contact matches. Each source fills one SearchResults
 * object, and its getSuggestions output becomes both the cached results list and the adapter
 * contents. The cache, the recorded query and the delayed handler are shared between filter runs
 * and asynchronous callbacks. Late remote results apply only if the recorded query still matches.
 */
package com.calvalio.CTPM.util;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.text.ClipboardManager;
import android.widget.Filter;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.RecyclerAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.SearchResults;
import com.calvalio.CTPM.service.CalendarEventLoader;
import com.calvalio.CTPM.service.ContactsAddressLoader;
import com.calvalio.CTPM.service.PlacesSearchTask;
import com.calvalio.CTPM.service.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class PlacemarkSearchFilter2 extends Filter {
    private Context context;
    private RecyclerAdapter adapter;
    private NetworkInfo networkInfo;
    /**
     * Last list shown, set by publishResults and by each asynchronous merge; it is reused when the
     * same query is filtered again, and removePlacemark edits it.
     */
    private List<Placemark> results;
    private boolean showingHistory;
    private CharSequence currentQuery;
    private Placemark currentPlacemark;
    private LatLng searchLocation;
    private boolean showHistory;
    private Handler handler;
    private boolean includeLocationResults;
    private int textWidth;

    public void setSearchLocation(LatLng searchLocation) {
        this.searchLocation = searchLocation;
    }

    public void setShowHistory(boolean showHistory) {
        this.showHistory = showHistory;
    }

    public PlacemarkSearchFilter2(Context context, RecyclerAdapter adapter, boolean includeLocationResults) {
        this.results = null;
        this.showingHistory = false;
        this.handler = new Handler();
        this.context = context;
        this.adapter = adapter;
        this.includeLocationResults = includeLocationResults;
        this.searchLocation = new LatLng(0.0d, 0.0d);
        Resources res = context.getResources();
        this.textWidth = res.getDisplayMetrics().widthPixels;
        this.textWidth -= res.getDimensionPixelOffset(R.dimen.cell_icon_and_padding);
        this.textWidth -= res.getDimensionPixelOffset(R.dimen.cell_content_padding);
        // Screen width minus the icon and content padding, divided by 16: e.g. 1080 − 72 − 32 =
        // 976, giving 61; searchStop receives this value with each query.
        this.textWidth /= 16;
    }

    public boolean isShowingHistory() {
        return this.showingHistory;
    }

    public CharSequence getQuery() {
        return this.currentQuery;
    }

    public void setQuery(CharSequence query) {
        this.currentQuery = query;
    }

    public boolean isConstraintEmpty() {
        return NumberFormatUtils.isEmpty(this.currentQuery);
    }

    public void setCurrentPlacemark(Placemark currentLocation) {
        this.currentPlacemark = currentLocation;
    }

    public LatLng getSearchLocation() {
        // The placemark fallback applies only after setSearchLocation(null), since the constructor
        // sets (0,0).
        return this.searchLocation != null ? this.searchLocation : this.currentPlacemark.getLatLng();
    }

    /**
     * Refills the adapter without a worker thread: queries of up to one character are filtered
     * again in place, longer ones reuse the cached list, and an empty or absent cache leaves the
     * adapter as it is.
     */
    public void refreshAdapter() {
        if (this.currentQuery == null || this.currentQuery.length() <= 1) {
            FilterResults result = performFiltering(this.currentQuery);
            this.adapter.clearItems();
            if (result != null && result.count > 0) {
                this.adapter.addItems((List) result.values);
                this.adapter.notifyDataSetChanged();
            }
        } else if (this.results != null && this.results.size() > 0) {
            this.adapter.clearItems();
            this.adapter.addItems(this.results);
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        SearchResults searchResults;
        FilterResults result = new FilterResults();
        // Cached results are reused only when a cache and a recorded query exist, the constraint
        // is non-empty, and both match once trimmed; e.g. filtering "main " after "main" returns
        // the cache without searching.
        if (this.results == null || this.currentQuery == null || NumberFormatUtils.isEmpty(constraint) || !this.currentQuery.toString().trim().equals(constraint.toString().trim())) {
            // A null or zero-length constraint shows history; anything else, even a single space,
            // runs a stop search.
            if (constraint == null || constraint.length() < 1) {
                searchResults = buildHistoryResults();
                this.showingHistory = true;
            } else {
                searchResults = searchStops(constraint.toString());
                this.showingHistory = false;
            }
            // Recorded before results return so the delayed remote callbacks can compare their
            // query against it.
            this.currentQuery = constraint;
            if (searchResults != null) {
                // Location-based entries are requested only when this filter enables them and a
                // non-zero latitude is known.
                List<Placemark> array = searchResults.getSuggestions(this.context, this.includeLocationResults && hasLocation());
                result.values = array;
                result.count = array.size();
            }
        } else {
            result.values = this.results;
            result.count = this.results.size();
        }
        return result;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Runs on the UI thread; the adapter is always cleared, but only a non-empty result
        // replaces the cache, so an empty search keeps the previous list cached.
        this.adapter.clearItems();
        if (results != null && results.count > 0) {
            this.results = (List) results.values;
            this.adapter.addItems((List) results.values);
            this.adapter.notifyDataSetChanged();
        }
    }

    private SearchResults searchStops(final String query) {
        final SearchResults searchResults = TransitLib.getInstance(this.context).searchStop(query, this.textWidth);
        // On API 23+, a query of two or more characters gets a contacts prompt row when the
        // permission is missing and the stored flag shows it was never asked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && query.length() >= 2 && !TransitActivity.hasPermission(this.context, Manifest.permission.READ_CONTACTS) && !this.context.getSharedPreferences("Transit", Context.MODE_PRIVATE).getBoolean("asked_contact_permissions", false)) {
            searchResults.setContacts(new ArrayList());
            searchResults.getContacts().add(new Placemark(Placemark.LocationType.CONTACT, this.context.getString(R.string.search_in_contacts, query)));
        }
        // Remote lookups start only after typing pauses
        this.handler.removeCallbacksAndMessages(null);
        // After 400 ms, remote results are merged into the same SearchResults returned below, on
        // the thread that created the filter's handler.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchRemoteResults(searchResults, query);
            }
        }, 400);
        return searchResults;
    }

    /**
     * Starts up to two asynchronous lookups for query. A places search runs when a network is
     * connected or connecting and the query has two or more characters. A contacts address search
     * runs on API 23+ with contacts permission. Each result is merged into searchResults, and it
     * replaces the cache and adapter contents only if the trimmed recorded query equals query. The
     * return value is always true.
     */
    public boolean fetchRemoteResults(final SearchResults searchResults, final String query) {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            this.networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (this.networkInfo != null && this.networkInfo.isConnectedOrConnecting() && query.length() >= 2) {
            new PlacesSearchTask(this.context, query, this.searchLocation, new ResultCallback<List<Placemark>>() {
                @Override
                public void onResult(List<Placemark> result) {
                    if (result != null && currentQuery.toString().trim().equals(query)) {
                        searchResults.setGoogles(result);
                        results = searchResults.getSuggestions(context, includeLocationResults);
                        adapter.clearItems();
                        adapter.addItems(results);
                        adapter.notifyDataSetChanged();
                    }
                }
            }).execute();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && query.length() >= 2 && TransitActivity.hasPermission(this.context, Manifest.permission.READ_CONTACTS)) {
            new ContactsAddressLoader(this.context, query, new ResultCallback<List<Placemark>>() {
                @Override
                public void onResult(List<Placemark> result) {
                    if (result != null && currentQuery.toString().trim().equals(query)) {
                        searchResults.setContacts(result);
                        results = searchResults.getSuggestions(context, includeLocationResults);
                        adapter.clearItems();
                        adapter.addItems(results);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
        }
        return true;
    }

    private SearchResults buildHistoryResults() {
        // Cancels a delayed remote lookup from earlier typing, since the query is now empty.
        this.handler.removeCallbacksAndMessages(null);
        SearchResults results;
        // With a current placemark, history is taken near its coordinates and the placemark is
        // added as the current-location entry; otherwise the default history is used.
        if (this.currentPlacemark != null) {
            results = TransitLib.getInstance(this.context).getSearchHistoryForLocation(this.currentPlacemark.getLatitude(), this.currentPlacemark.getLongitude());
            results.setCurrentLocation(this.currentPlacemark, this.context);
        } else {
            results = TransitLib.getInstance(this.context).getDefaultSearchHistory();
        }
        results.setCanChooseOnMap(this.showHistory);
        Placemark clipboard = clipboardPlacemark();
        if (clipboard != null) {
            results.setClipboard(clipboard);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (TransitActivity.hasPermission(this.context, Manifest.permission.READ_CALENDAR)) {
                final SearchResults historyResults = results;
                // Events load asynchronously and, unlike remote search results, are merged without
                // checking the query, replacing the cache and adapter whenever they arrive.
                new CalendarEventLoader(this.context, new ResultCallback<List<Placemark>>() {
                    @Override
                    public void onResult(List<Placemark> result) {
                        if (result != null) {
                            historyResults.setEvents(result);
                            PlacemarkSearchFilter2.this.results = historyResults.getSuggestions(context, includeLocationResults);
                            adapter.clearItems();
                            adapter.addItems(PlacemarkSearchFilter2.this.results);
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            } else if (!this.context.getSharedPreferences("Transit", Context.MODE_PRIVATE).getBoolean("asked_calendar_permissions", false)) {
                // Without calendar permission and never asked, a single prompt row takes the
                // events slot.
                results.setEvents(new ArrayList());
                results.getEvents().add(new Placemark(Placemark.LocationType.CALENDAR, this.context.getString(R.string.show_upcoming_events)));
            }
        }
        return results;
    }

    // Offers the clipboard text as a suggestion when it looks like a street address
    private Placemark clipboardPlacemark() {
        ClipboardManager clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || clipboard.getText() == null) {
            return null;
        }
        String label = this.context.getString(R.string.clipboard);
        String clipboardText = clipboard.getText().toString();
        // Requires leading digits followed by whitespace: "221 Main St" is offered, but "Main St
        // 221" and "221" alone are not; the raw text becomes the placemark's address.
        if (clipboardText.matches("^[0-9]+\\s.*")) {
            Placemark placemark = new Placemark(label, -1.0d, -1.0d);
            placemark.setLocationType(Placemark.LocationType.CLIPBOARD);
            placemark.setAddress(clipboardText);
            return placemark;
        }
        return null;
    }

    private boolean hasLocation() {
        // A latitude of exactly 0 counts as unknown, so the constructor's default (0,0) search
        // location does not count on its own.
        return (this.currentPlacemark != null && this.currentPlacemark.getLatitude() != 0.0d) || (this.searchLocation != null && this.searchLocation.latitude != 0.0d);
    }

    // Also drops a section title that would be left without entries
    public void removePlacemark(Placemark placemark) {
        if (this.results != null) {
            // Example with [TITLE, A, TITLE, B]: removing A (index 1) finds titles on both sides
            // and drops the first, leaving [TITLE, B]. Removing B (the last index) drops the title
            // before it, leaving [TITLE, A]. A placemark at index 0, or one not in the list,
            // removes no title.
            int index = this.results.indexOf(placemark);
            if (index > 0 && index < this.results.size() - 1) {
                if (this.results.get(index - 1).getLocationType() == Placemark.LocationType.TITLE && this.results.get(index + 1).getLocationType() == Placemark.LocationType.TITLE) {
                    this.results.remove(index - 1);
                }
            } else if (index > 0 && index < this.results.size() && this.results.get(index - 1).getLocationType() == Placemark.LocationType.TITLE) {
                this.results.remove(index - 1);
            }
            this.results.remove(placemark);
        }
    }
}
