/*
 * Looks up a place reference through the API endpoint's place-details proxy, reads
 * result.geometry.location from the reply and turns its lat and lng into a GeoPoint. computeResult
 * builds that value, and deliverResult hands it to the callback.
 */
package com.calvalio.CTPM.service;

import android.content.Context;
import android.util.Log;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.data.HttpException;
import com.calvalio.CTPM.data.TransitLib;
import com.places.model.GeoPoint;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Resolves the place reference of an autocomplete result (see PlacesSearchTask) to its location,
 * through the places details proxy, and delivers it on the UI thread; null when it cannot be
 * found.
 */
public class PlaceLookupTask extends BaseTask<GeoPoint> {
	/**
	 * Receives the looked-up location, null when there is none.
	 */
	public interface Callback {
		void onResult(GeoPoint location);
	}

	private final String reference;
	private final Callback callback;

	public PlaceLookupTask(Context context, String reference, Callback callback) {
		super(context);
		this.reference = reference;
		this.callback = callback;
	}

	@Override
	public GeoPoint computeResult() throws HttpException, IOException {
		if (reference == null) {
			return null;
		}
		StringBuilder requestUrl = new StringBuilder(TransitLib.getApiEndpoint() + "proxies/googleapis/place/details");
		try {
			// The reference is URL-encoded as UTF-8 so that spaces or characters such as & cannot
			// break the query string.
			requestUrl.append("?placeid=").append(URLEncoder.encode(reference, "utf8"));
		} catch (UnsupportedEncodingException e) {
			if (TransitActivity.debugBuild) Log.e("Transit", "Cannot encode reference " + reference, e);
			return null;
		}
		BaseOnlineSource source = new BaseOnlineSource(getContext(), false);
		JSONObject details = source.fetch(requestUrl.toString()).getJsonObject();
		// Each level is read with optJSONObject, so a missing key or a non-object value yields
		// null and the chain ends in a null result instead of throwing.
		JSONObject result = details != null ? details.optJSONObject("result") : null;
		JSONObject geometry = result != null ? result.optJSONObject("geometry") : null;
		JSONObject location = geometry != null ? geometry.optJSONObject("location") : null;
		// Both keys are checked first because optDouble returns NaN for a missing key, which would
		// give a point with no real position.
		if (location == null || !location.has("lat") || !location.has("lng")) {
			return null;
		}
		return new GeoPoint(location.optDouble("lat"), location.optDouble("lng"));
	}

	@Override
	protected void deliverResult(GeoPoint result) {
		// A null callback drops the result.
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
