package com.calvalio.CTPM.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.cpp.Placemark;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Finds the street address of a placemark's coordinates with the platform geocoder, stores its
 * parts on the placemark and delivers the one-line address on the UI thread. Without a result the
 * coordinates themselves are delivered, so the caller always has a name to show.
 */
public class ReverseGeocodeTask extends AsyncTask<Placemark, Void, String> {
	private final Context context;
	private final ResultCallback<String> callback;

	public ReverseGeocodeTask(Context context, ResultCallback<String> callback) {
		// Only the application context is kept, so a task that outlives its activity does not hold
		// on to it.
		this.context = context.getApplicationContext();
		this.callback = callback;
	}

	@Override
	protected String doInBackground(Placemark... placemarks) {
		// With no placemark nothing is delivered, since onPostExecute skips a null result.
		if (placemarks == null || placemarks.length == 0 || placemarks[0] == null) {
			return null;
		}
		Placemark placemark = placemarks[0];
		double latitude = placemark.getLatitude();
		double longitude = placemark.getLongitude();
		// Without a geocoder on the device the coordinates are returned at once.
		if (Geocoder.isPresent()) {
			try {
				// At most one address is asked for.
				List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
				if (addresses != null && addresses.size() > 0) {
					Address address = addresses.get(0);
					String line = streetLine(address);
					// The placemark is changed only when a street line is found; otherwise its
					// fields stay as they were.
					if (line != null) {
						placemark.setAddress(line);
						placemark.setLocality(address.getLocality());
						placemark.setSubLocality(address.getSubLocality());
						placemark.setCountry(address.getCountryName());
						placemark.setCountryCode(address.getCountryCode());
						return line;
					}
				}
			} catch (IOException | IllegalArgumentException e) {
				// IOException covers a network or service failure, IllegalArgumentException
				// out-of-range coordinates; both fall back to the coordinates.
				if (TransitActivity.debugBuild) Log.e("Transit", "Reverse geocoding failed", e);
			}
		}
		// Locale.US keeps the decimal point a dot whatever the device language, e.g. "48.85661,
		// 2.35222".
		return String.format(Locale.US, "%.5f, %.5f", latitude, longitude);
	}

	/**
	 * "number street" when the geocoder splits them, else its first address line.
	 */
	private static String streetLine(Address address) {
		if (address.getThoroughfare() != null) {
			return address.getSubThoroughfare() != null
					? address.getSubThoroughfare() + " " + address.getThoroughfare()
					: address.getThoroughfare();
		}
		// getMaxAddressLineIndex is -1 when the address has no lines. A null feature name then
		// leads back to the coordinates.
		if (address.getMaxAddressLineIndex() >= 0 && address.getAddressLine(0) != null) {
			return address.getAddressLine(0);
		}
		return address.getFeatureName();
	}

	@Override
	protected void onPostExecute(String address) {
		if (callback != null && address != null) {
			callback.onResult(address);
		}
	}
}
