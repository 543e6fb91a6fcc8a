package com.calvalio.CTPM.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.geocoding.api.GeoPoint;
import com.calvalio.CTPM.GeoLaunchActivity;
import com.calvalio.CTPM.MapsLaunchActivity;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.TransitLaunchActivity;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.List;

/**
 * Provides functionality to convert an input query String to a location on the Earth, described as
 * latitude and longitude in a {@link GeoPoint}. Performed as an AsyncTask, this returns results to the 
 * UI thread. It presents a progress dialog unless the Context is one of the launch activities.
 */
public class GeocoderTask extends AsyncTask <String, Void, GeoPoint> {
	/**
	 * Outputs the result of the {@link GeocoderTask} thread - the most relevant recognized location given a
	 * user input string. It delivers the results on the UI thread, so it can safely be used to set properties
	 * of View instances.
	 */
	public interface GeocodeListener {
		public void onResult(GeoPoint point);
	}
	
	private final GeocodeListener listener;
	private Context context;
	private final SharedPreferences preferences;
	
	private ProgressDialog progressDialog = null;
	
	/**
	 * Initializes the geocoder with the Context used for preferences, messages and the progress dialog.
	 */
	public GeocoderTask(Context context, GeocodeListener listener) {
		this.context = context;
		this.listener = listener;
		// Mode 0 is MODE_PRIVATE.
		this.preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);

		// Launch activities don't show a progress dialog
		if (!(context instanceof MapsLaunchActivity)
				&& !(context instanceof GeoLaunchActivity)
				&& !(context instanceof TransitLaunchActivity)) {
			this.progressDialog = DialogBuilders.createProgressDialog(context, R.style.DialogStyle);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(context.getString(R.string.locating));
		}
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Without a network the task is cancelled, so onPostExecute and the listener do not run
		// for this call.
		if (progressDialog != null && isNetworkAvailable()) {
			progressDialog.show();
		} else if (!isNetworkAvailable()) {
			Toast.makeText(context, context.getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			cancel(true);
		}
	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}	
	
	@Override
	protected GeoPoint doInBackground(String... args) {
		return geocode(args);
	}

	/**
	 * Executes the geocoder for the input query string. The search is bounded around the last
	 * known or last selected location when one is stored.
	 * @param args The query string is the first argument.
	 * @return The most relevant {@link GeoPoint} or null.
	 */
	protected GeoPoint geocode(String... args) {
		try {
			com.geocoding.api.PlacesGeocoder geocoder = new com.geocoding.api.PlacesGeocoder();
			geocoder.setSensor(true);
			String location = preferences.getString("lastKnownLocation", "");
			// The stored location is expected as "lat,lng"; the last known location wins over the
			// last selected one.
			if (NumberFormatUtils.isEmpty(location)) {
				location = preferences.getString("lastSelectedLocation", "");
			}
			if (!NumberFormatUtils.isEmpty(location)) {
				String[] parts = location.split(",");
				if (parts.length == 2) {
					double lat = Double.parseDouble(parts[0]);
					double lng = Double.parseDouble(parts[1]);
					
					// bound the search to a small box around the stored location
					geocoder.setBounds(lat - 0.01, lng - 0.01, lat + 0.01, lng + 0.01);
				}
			}
			List<GeoPoint> points = geocoder.geocode(args[0]);
			if (points != null && points.size() > 0) {
				return points.get(0);
			}
		} catch (Exception e) {
			if (TransitActivity.debugBuild) Log.e("Transit", "Geocoder: Error with places API", e);
		}
		return null;
	}

	@Override
	protected void onPostExecute(GeoPoint point) {
		deliverResult(point);
	}
	
	protected void deliverResult(GeoPoint point) {
		super.onPostExecute(point);
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (IllegalArgumentException e) {
			}
		}
		// The listener must accept a null point.
		listener.onResult(point);
	}
	
}
