/*
 * Turns a typed query into a list of placemarks on a background thread, with no progress dialog.
 * If the whole query is a coordinate pair, it is reverse geocoded by the platform Geocoder into at
 * most one address. Any other query goes to the places autocomplete proxy, and each prediction is
 * parsed into a placemark. If nothing usable comes back, the query is sent to the places geocoder
 * instead. Most failures are caught inside searchPlaces, so the callback usually receives a list,
 * which may be empty.
 */
package com.calvalio.CTPM.service;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import com.geocoding.api.GeoPoint;
import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlacesSearchTask extends BaseTask<List<Placemark>> {
	private ResultCallback<List<Placemark>> callback;
	/**
	 * The whole query must match, with no spaces. "45.50,-73.56" and "45,-73" match. "45.5,-73.56"
	 * does not, because a fraction needs two or more digits, so it goes to the autocomplete path.
	 * query must be non-null, since it is matched directly.
	 */
	private final Pattern coordinatePattern = Pattern.compile("(-)?\\d+(\\.\\d{2,})?,(-)?\\d+(\\.\\d{2,})?"); 
	private LatLng location;
	private String query;

	@Override
	protected void deliverResult(List<Placemark> result) {
		deliverResults(result);
	}
	
	@Override
	public List<Placemark> computeResult() {
		return searchPlaces();
	}
	
	public PlacesSearchTask(Context context, String query, LatLng location, ResultCallback<List<Placemark>> callback) {
		super(context);
		this.location = location;
		this.query = query;
		this.callback = callback;
	}

	/**
	 * Searches for the query string. Coordinates are reverse geocoded; other queries use the places
	 * autocomplete proxy, biased around the location when it is set, and fall back to the geocoder
	 * when no prediction is found.
	 * @return A list {@link Placemark} objects or an empty list if none can be found.
	 */
	public List<Placemark> searchPlaces() {
		List<Placemark> places = new ArrayList<Placemark>();

		if (coordinatePattern.matcher(query).matches()) {
			Geocoder geocoder = new Geocoder(super.getContext(), Locale.ENGLISH);
			// Number-format and I/O errors, such as an unreachable geocoder service, are swallowed
			// and leave the list empty.
			try {
				String[] split = query.split(",");
				double queryLat = Double.parseDouble(split[0].trim());
				double queryLng = Double.parseDouble(split[1].trim());
				// Only the single nearest address is requested.
				List<Address> geocoderResults = geocoder.getFromLocation(queryLat, queryLng, 1);
				if (geocoderResults != null && geocoderResults.size() > 0) {
					Address result = geocoderResults.get(0);
					StringBuilder address = new StringBuilder();
					// Lines run up to getMaxAddressLineIndex, including it, so every
					// address line is kept.
					for (int i = 0; i <= result.getMaxAddressLineIndex(); i++) {
						// Every line is followed by a newline, so the name ends with "\n".
						address.append(result.getAddressLine(i)).append("\n");
					}
					Placemark placemark = new Placemark(address.toString(), queryLat, queryLng);
					places.add(placemark);
				}
			} catch (NumberFormatException e) {
			} catch (IOException e) {
			}
		} else {
			StringBuilder requestUrl = new StringBuilder(TransitLib.getApiEndpoint() + "proxies/googleapis/place/autocomplete");
			try {
				// If encoding fails, the error is only logged in debug builds and no input
				// parameter is appended.
				requestUrl.append("?input=").append(URLEncoder.encode(query, "utf8"));
			} catch (UnsupportedEncodingException e) {
				if (TransitActivity.debugBuild) Log.e("Transit", "Cannot encode input " + query, e);
			}
			if (location != null) {
				// The radius is in meters and only biases the predictions around the given
				// location.
				requestUrl.append("&location=")
				.append(location.latitude).append(",").append(location.longitude).append("&radius=5000");
			}
			
			try {
				BaseOnlineSource source = new BaseOnlineSource(super.getContext(), false);
				JSONObject autocompleteResults = source.fetch(requestUrl.toString()).getJsonObject();
				
				// Predictions are read for every status except OVER_QUERY_LIMIT; a missing status
				// reads as an empty string.
				String googleResultCode = autocompleteResults.optString("status", "");
				if (!"OVER_QUERY_LIMIT".equals(googleResultCode)) {
					JSONArray results = autocompleteResults.optJSONArray("predictions");
					if (results != null) {
						for (int i = 0; i < results.length(); i++) {
							JSONObject autocompleteResult = results.optJSONObject(i);
							Placemark place = parsePrediction(autocompleteResult);
							if (place != null) {
								places.add(place);
							}
						}
					}
				}
				// The fallback runs whenever no placemark was produced, including the over-limit
				// case and an empty predictions array.
				if (places.size() == 0) {
					// try geocoder instead
					com.geocoding.api.PlacesGeocoder geocoder = new com.geocoding.api.PlacesGeocoder();
					List<GeoPoint> points = geocoder.geocode(query);
					if (points != null) {
						for (GeoPoint point : points) {
							// The street line joins the street number and the route with a space.
							// For example, "12" and "Main St" give "12 Main St", and when only one
							// is present, that one is used alone.
							String address = "";
							if (point.getStreetNumber() != null) {
								address += point.getStreetNumber();
							}
							if (point.getRoute() != null) {
								if (address.length() > 0) address += " ";
								address += point.getRoute();
							}
							Placemark placemark = new Placemark(Placemark.LocationType.GOOGLE_RESULT, formatAddress(point));
							placemark.setLatitude(point.getLatitude());
							placemark.setLongitude(point.getLongitude());
							placemark.setAddress(address);
							placemark.setLocality(point.getLocality());
							placemark.setSubLocality(point.getSubLocality());
							placemark.setCountry(point.getCountry());
							placemark.setCountryCode(point.getCountryCode());
							places.add(placemark);
						}
					}
				}
			} catch (Exception e) {
				// Any failure in the fetch, JSON handling or fallback ends the search, keeping the
				// placemarks already added.
				if (TransitActivity.debugBuild) Log.e("Transit", "Cannot process Google Places Autocomplete results", e);
			}
		}
		
		return places;
	}

	/**
	 * Terms ["123","Main St","Springfield","IL","USA"] give the title "123 Main St" and the
	 * address "Springfield, IL". A prediction with no terms array yields null. An empty array
	 * still yields a placemark with a null title and address.
	 */
	private Placemark parsePrediction(JSONObject prediction) {
		Placemark placemark = null;
		if (prediction != null) {
			JSONArray terms = prediction.optJSONArray("terms");
			if (terms != null) {
				String firstResultString = null;
				if (terms.length() > 0) {
					JSONObject firstResult = terms.optJSONObject(0);
					firstResultString = firstResult.optString("value");
				}
				
				int lineIndex = 1;
				String title = null;
				String subtitle = null;

				// A first term shorter than 7 characters, such as a house number, is joined with
				// the next term. A longer one, such as "Central Park", stands alone.
				if (terms.length() > lineIndex && firstResultString != null && firstResultString.length() < 7) {
					JSONObject result = terms.optJSONObject(lineIndex++);
					title = firstResultString + " " + result.optString("value");
				} else {
					title = firstResultString;
				}
				
				if (terms.length() > lineIndex) {
					JSONObject result = terms.optJSONObject(lineIndex++);
					subtitle = result.optString("value");
					// A second subtitle term is added only when the prediction has at most five
					// terms. With six terms, the address is only "Springfield".
					if (terms.length() > lineIndex && terms.length() <= 5) {
						result = terms.optJSONObject(lineIndex++);
						subtitle += ", " + result.optString("value");
					}
				}
				
				placemark = new Placemark();
				placemark.setName(title);
				placemark.setAddress(subtitle);
				placemark.setGoogleReference(prediction.optString("place_id"));
				placemark.setLocationType(Placemark.LocationType.GOOGLE_RESULT);
				// Every prediction gets the same fixed match probability.
				placemark.setMatchProbability(.6f);
			}
		}
		return placemark;
	}
	
	private String formatAddress(GeoPoint point) {
		// For "12 Main St, Springfield, IL 62701, USA", with country "USA", locality "Springfield"
		// and postal code "62701": removing ", USA" and ", Springfield" leaves "12 Main St, IL
		// 62701". The pattern's leading dot then matches the comma, so ", IL 62701" is dropped,
		// giving "12 Main St".
		String address = point.getFormattedAddress()
				.replace(", " + point.getCountryCode(), "")
				.replace(", " + point.getCountry(), "")
				.replace(", " + point.getLocality(), "")
				.replaceAll(".[^,]*" + point.getPostalCode() + "[^,]*", "");
		return address;
	}

	/**
	 * Passes the list on only when a callback was given.
	 */
	protected void deliverResults(List<Placemark> results) {
		if (callback != null) {
			callback.onResult(results);
		}
	}
	
}
