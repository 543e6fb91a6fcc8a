/*
 * Supplies place suggestions to a list adapter as the user types. An empty query shows stored
 * search history, and typed text starts a remote place search that waits 400 ms before it runs.
 * performFiltering builds the result set and publishResults pushes it into the adapter. When the
 * remote search returns, it may replace the adapter contents again. The results and lastQuery
 * fields are shared by these paths: they hold the last list shown and the query it was built for,
 * and a late remote reply is applied only if lastQuery still matches its query.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.ClipboardManager;
import android.widget.Filter;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.SearchResults;
import com.calvalio.CTPM.service.PlacesSearchTask;
import com.calvalio.CTPM.service.ResultCallback;
import com.calvalio.CTPM.ui.ListenableAdapter;

import java.util.ArrayList;
import java.util.List;

public class AddressFilter extends Filter {
	/**
	 * Last list handed to the adapter, written by publishResults and by the remote callback, and
	 * reused when the same query is filtered again.
	 */
	private List<Placemark> results = null;
	private ListenableAdapter adapter;
	private CharSequence lastQuery;

	private Context context;
	private LatLng searchLocation;
	private Placemark location;
	private boolean addressesOnly;
	private boolean includeNearby;

	private boolean showingHistory = false;

	/**
	 * Bound to the looper of the thread that builds this filter, so delayed remote searches run on
	 * that thread, not on the filtering worker thread.
	 */
	private Handler handler = new Handler();
	private NetworkInfo networkInfo;

	public AddressFilter(Context context, ListenableAdapter adapter, boolean includeNearby, boolean addressesOnly) {
		this.context = context;
		this.adapter = adapter;
		this.includeNearby = includeNearby;
		this.addressesOnly = addressesOnly;

		// A zero latitude counts as no position in hasLocation, so nearby suggestions stay off
		// until a real search location is set.
		searchLocation = new LatLng(0, 0);
	}

	public void setSearchLocation(LatLng searchLocation) {
		this.searchLocation = searchLocation;
	}

	public void setLocation(Placemark location) {
		this.location = location;
	}

	/**
	 * The cache is skipped whenever the constraint is empty, so history reloads on each clear.
	 * Text equal to the last query after trimming, such as "main st " after "main st", returns the
	 * cached list without a new search.
	 */
	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults filterResults = new FilterResults();
		if ((results == null) || (lastQuery == null) || NumberFormatUtils.isEmpty(constraint)
				|| !lastQuery.toString().trim().equals(constraint.toString().trim())) {
			SearchResults searchResults = null;

			if ((constraint != null) && (constraint.length() >= 1)) {
				// For typed text this returns a still-empty result set at once; the real places
				// arrive later through the callback in searchRemote.
				searchResults = searchDelayed(constraint.toString());
				showingHistory = false;
			} else {
				searchResults = searchHistory();
				showingHistory = true;
			}
			// Recorded before the delayed search fires, so the callback can tell whether its query
			// is still current.
			lastQuery = constraint;
			if (searchResults != null) {
				List<Placemark> list = searchResults
						.getSuggestions(context, includeNearby && hasLocation());
				filterResults.values = list;
				filterResults.count = list.size();
			}
		} else {
			filterResults.values = results;
			filterResults.count = results.size();
		}
		return filterResults;
	}

	@Override
	protected void publishResults(CharSequence constraint, FilterResults filterResults) {
		adapter.clearItems();
		if ((filterResults != null) && (filterResults.count > 0)) {
			results = (List<Placemark>) filterResults.values;
			publishPlacemarks(results);
			adapter.notifyDataSetChanged();
		} else {
			adapter.showEmpty();
		}
	}

	private SearchResults searchDelayed(final String query) {
		final SearchResults searchResults = new SearchResults();
		// Dropping earlier pending posts means only the last keystroke within 400 ms triggers a
		// remote search.
		handler.removeCallbacksAndMessages(null);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				searchRemote(searchResults, query);
			}
		}, 400);
		return searchResults;
	}

	/**
	 * Does nothing offline or for queries under 2 characters. It always returns true. The network
	 * state is read on each call.
	 */
	public boolean searchRemote(final SearchResults searchResults, final String query) {
		final ConnectivityManager cm =
				(ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// If the connectivity service is unavailable, the network state stored on an earlier
			// call is used.
			networkInfo = cm.getActiveNetworkInfo();
		}
		if ((networkInfo != null) && networkInfo.isConnectedOrConnecting()
				&& (query.length() >= 2)) {
			new PlacesSearchTask(context, query, searchLocation,
					new ResultCallback<List<Placemark>>() {
						@Override
						public void onResult(List<Placemark> data) {
							// A null reply, or a reply for an older query, leaves the current list
							// in place; the adapter is still notified either way.
							if ((data != null) && lastQuery.toString().trim().equals(query.trim())) {
								searchResults.setGoogles(data);
								results =
										searchResults.getSuggestions(context, includeNearby);
								adapter.clearItems();
								publishPlacemarks(results);
							}
							adapter.notifyDataSetChanged();
						}
					}).execute();
		}
		return true;
	}

	private void publishPlacemarks(List<Placemark> results2) {
		if (addressesOnly) {
			List<Placemark> addresses = new ArrayList<Placemark>();
			for (Placemark placemark : results2) {
				if (placemark.getAddress() != null) {
					addresses.add(placemark);
				}
			}
			adapter.addItems(addresses);
		} else {
			adapter.addItems(results2);
		}
	}

	private SearchResults searchHistory() {
		// Cancels a pending remote search so its reply cannot arrive after the history list has
		// been shown.
		handler.removeCallbacksAndMessages(null);
		SearchResults searchResults;
		if (location != null) {
			searchResults =
					TransitLib.getInstance(context).getSearchHistoryForLocation(
							location.getLatitude(), location.getLongitude());
			searchResults.setCurrentLocation(location, context);
		} else {
			searchResults = TransitLib.getInstance(context).getDefaultSearchHistory();
		}

		Placemark clipboard = clipboardPlacemark();
		if (clipboard != null) {
			searchResults.setClipboard(clipboard);
		}
		return searchResults;
	}

	@SuppressWarnings("deprecation")
	private Placemark clipboardPlacemark() {
		final ClipboardManager clipboard =
				(ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		if ((clipboard != null) && (clipboard.getText() != null)) {
			String query = clipboard.getText().toString();

			// text that starts with a street number
			if (query.matches("^[0-9]+\\s.*")) {
				Placemark placemark = new Placemark("Clipboard", -1, -1);
				placemark.setLocationType(Placemark.LocationType.CLIPBOARD);
				placemark.setAddress(query);
				return placemark;
			}
		}
		return null;
	}

	/**
	 * True when the selected place or the search location has a non-zero latitude; with the
	 * constructor's default (0, 0) and no place set, this is false.
	 */
	private boolean hasLocation() {
		return (location != null && location.getLatitude() != 0)
				|| (searchLocation != null && searchLocation.latitude != 0);
	}
}
