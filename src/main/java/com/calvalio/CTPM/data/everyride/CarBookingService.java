/*
 * Books, cancels and lists shared cars through a JSON proxy, and each subclass shown fixes the
 * service name, password preference key and provider id. Sign-in posts the entered credentials to
 * the bookings URL on a background task, stores the password when the reply is accepted, and then
 * books the car the user tapped, if there is one. reserveRemote, cancelRemote and fetchPlacemarks
 * each send the username and password again, because no session token is kept. The request
 * builders wrap the credentials with a token field in a JSON body. A booking result sets the
 * placemark's reservation end and booking id, and the cancel request sends that id back.
 */
package com.calvalio.CTPM.data.everyride;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.ApiResponse;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CarBookingService extends CarActionablePlacemarkService {
    /**
     * Holds the password from the last accepted sign-in or the value stored under passwordKey; it
     * is null when signed out, and then hasUsername returns false.
     */
    protected String password;
    /**
     * Key under which the password is persisted; each subclass shown passes its own, so providers
     * keep separate stored passwords.
     */
    protected String passwordKey;
    /**
     * Sent as providerID only in the login and bookings-list body; the booking and cancel bodies
     * use the placemark's model id instead.
     */
    protected String providerId;

    public CarBookingService(Context context, String serviceName, String passwordKey, String providerId) {
        super(context, serviceName);
        // Restores a saved password at construction, or null if none was saved; the username is
        // handled through the inherited setUsername and getUsername.
        password = super.getPreferences().getString(passwordKey, null);
        this.passwordKey = passwordKey;
        this.providerId = providerId;
    }

    @Override
    public boolean hasUsername(int layerId) {
        // Only the password decides this; the layer id is ignored and a stored username alone
        // never counts.
        return !NumberFormatUtils.isEmpty(password);
    }

    /**
     * Always null here, so the sign-in tracking call below passes a null service name for these
     * providers.
     */
    @Override
    public String getServiceName() {
        return null;
    }

    @Override
    public void signOut(final MapLayer layer) {
        // The base sign-out runs first, and then the in-memory and persisted password are dropped;
        // apply() writes the removal asynchronously.
        super.signOut(layer);
        password = null;
        super.getPreferences().edit().remove(passwordKey).apply();
    }

    @Override
    public void signIn(final MapLayer layer, LatLng latLng, final MapLayerPlacemark placemark) {
        showLoginDialog(new SharingServiceLoginDialog.LoginListener() {
            @Override
            public void onSignIn(final DialogInterface dialog, final String username, final String newPassword) {
                // The username is recorded before the credentials are checked, so it stays set
                // even when they are rejected.
                setUsername(username);

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        BaseOnlineSource source = new BaseOnlineSource(getContext(), false);
                        source.setContentType("application/json");

                        try {
                            // The login is checked by fetching the bookings list with the new
                            // credentials, and only a reply with parseable JSON goes further.
                            ApiResponse response = source.post(BookingEndpoints.bookingsUrl,
                                    buildLoginRequest(username, newPassword));
                            JSONObject data = response.getJson();
                            if (data != null) {
                                // A reply without a data object throws here; the catch below
                                // swallows it and the attempt fails.
                                String errorCode = data.optJSONObject("data").optString("code");
                                String status = data.optString("status");
                                // Accepted when the code is "14", even with status "error", or
                                // when the status is anything but "error", a missing status
                                // included. Example: status "error" with code "14" passes, while
                                // status "error" with code "3" fails.
                                if ("14".equals(errorCode) || !"error".equals(status)) {
                                    password = newPassword;
                                    // The password is persisted and the sign-in tracked only when
                                    // isSignedIn also holds for the layer; otherwise the method
                                    // falls through to false, and the in-memory password keeps its
                                    // new value.
                                    if (isSignedIn(layer)) {
                                        getPreferences().edit()
                                                .putString(passwordKey, password)
                                                .apply();

                                        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_signed_in, layer.getName());
                                        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackSignInResult(layer, null, "sign-in-successful", getServiceName());

                                        return true;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // ignore
                        }

                        // Reached on a null reply, on rejected credentials, when the isSignedIn
                        // check fails, or on any exception.
                        return false;
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (success) {
                            dialog.dismiss();
                            if (placemark != null) {
                                // Signed in now, the car is booked once and the result applied.
                                reserve(layer, placemark);
                            }
                        } else if (dialog instanceof SharingServiceLoginDialog) {
                            ((SharingServiceLoginDialog) dialog).showInvalidCredentials();
                        }

                        // Listeners get the outcome with a null placemark whether or not a
                        // reservation follows; on failure the dialog stays open and shows the
                        // invalid-credentials message.
                        for (PlacemarkActionHandler.ActionListener listener : getListeners()) {
                            listener.onActionResult(layer,
                                    null,
                                    success ?
                                            CarActionablePlacemarkService.CarActionStatus.SUCCESS :
                                            CarActionablePlacemarkService.CarActionStatus.ERROR);
                        }
                    }
                }.execute();
            }
        }, layer);
    }

    /**
     * Creates a booking and, when the reply's status is not "error", marks the placemark as
     * reserved with the returned booking id and end time.
     */
    @Override
    protected CarActionStatus reserveRemote(MapLayer activeLayer, MapLayerPlacemark placemark) {
        BaseOnlineSource source = new BaseOnlineSource(getContext(), false);
        source.setContentType("application/json");

        try {
            ApiResponse response = source.post(BookingEndpoints.createBookingUrl,
                    buildReserveRequest(getUsername(), password, placemark));
            JSONObject data = response.getJson();
            // A non-error reply without a data object still counts as SUCCESS, but the placemark
            // is left untouched.
            if (data != null && !"error".equals(data.optString("status"))) {
                JSONObject dataObject = data.optJSONObject("data");
                if (dataObject != null) {
                    // A missing booking object throws here, before any placemark change, and ends
                    // as ERROR through the catch; a missing bookingID becomes an empty string.
                    String bookingId = dataObject.optJSONObject("booking").optString("bookingID", "");
                    placemark.getAnnotationInfo().setTitle(getContext().getString(R.string.reserved_vehicle));
                    // dateEnd is read as wall-clock time in the Europe/Rome zone, in the form
                    // year-month-day hour:minute:second.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
                    // The fallback end is now plus 30 × 60 × 1000 = 1,800,000 ms, which is 30
                    // minutes. It is kept when dateEnd is absent, because optString then gives ""
                    // and parsing fails, or when dateEnd doesn't parse.
                    long reservedUntil = System.currentTimeMillis() + 30 * 60 * 1000;
                    try {
                        reservedUntil = dateFormat.parse(dataObject.optString("dateEnd")).getTime();
                    } catch (ParseException e) {
                        // ignore
                    }
                    placemark.getModelInfo().setReservedUntil(reservedUntil);
                    placemark.getModelInfo().setBookingId(bookingId);
                }

                return CarActionStatus.SUCCESS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelRemote(MapLayerPlacemark placemark) {
        BaseOnlineSource source = new BaseOnlineSource(getContext(), false);
        source.setContentType("application/json");

        try {
            ApiResponse response = source.post(BookingEndpoints.deleteBookingUrl,
                    buildCancelRequest(getUsername(), password, placemark));
            JSONObject json = response.getJson();
            // Only a reply whose status is not "error" clears the local booking and counts as
            // SUCCESS.
            if (json != null && !"error".equals(json.optString("status"))) {
                placemark.getModelInfo().setReservedUntil(0);
                placemark.getModelInfo().setBookingId(null);
                return CarActionStatus.SUCCESS;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionStatus.ERROR;
    }

    /**
     * Lists the user's current bookings as placemarks, using the same login body as sign-in; it
     * always returns a list, which is empty on any failure.
     */
    @Override
    protected List<MapLayerPlacemark> fetchPlacemarks(int markerColor) {
        BaseOnlineSource source = new BaseOnlineSource(getContext(), false);
        source.setContentType("application/json");

        List<MapLayerPlacemark> placemarks = new ArrayList<>();

        try {
            ApiResponse response = source.post(BookingEndpoints.bookingsUrl, buildLoginRequest(getUsername(), password));
            JSONObject data = response.getJson();
            if (data != null) {
                // The data object is read before the status check, so a reply without one throws
                // and the empty list is returned.
                JSONArray bookings = data.optJSONObject("data").optJSONArray("bookings");
                // Only a status of exactly "success" is accepted here, which is stricter than the
                // not-"error" test used by the other calls.
                if ("success".equals(data.optString("status")) && bookings != null) {
                    for (int i = 0; i < bookings.length(); i++) {
                        JSONObject bookingJson = bookings.optJSONObject(i);
                        if (bookingJson != null) {
                            MapLayerPlacemark booking = MapLayerPlacemark.CreateEveryrideVehicle(getContext(), bookingJson, markerColor);
                            // Entries that fail to convert, or whose reservation end is not later
                            // than now, are dropped, so expired bookings are not listed.
                            if (booking != null && booking.getModelInfo().getReservedUntil() > System.currentTimeMillis()) {
                                placemarks.add(booking);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return placemarks;
    }

    @Override
    protected boolean isReservable() {
        return true;
    }

    /**
     * Builds {token, data:{username, password, providerID}} and returns an empty string if
     * building the JSON fails.
     */
    private String buildLoginRequest(String user, String password) {
        JSONObject request = new JSONObject();
        String stringRequest = "";
        try {
            request.put("token", "YOUR_EVERYRIDE_TOKEN");
            JSONObject auth = new JSONObject();
            auth.put("username", user);
            auth.put("password", password);
            auth.put("providerID", providerId);
            request.put("data", auth);
            stringRequest = request.toString();
        } catch (JSONException ignore) {
        }
        return stringRequest;
    }

    /**
     * Builds the booking body: the credentials and the placemark's coordinates as strings, plus a
     * vehicle object that repeats the coordinates and carries the model id as providerID.
     */
    private String buildReserveRequest(String user, String password, MapLayerPlacemark placemark) {
        JSONObject request = new JSONObject();
        String stringRequest = "";
        try {
            request.put("token", "YOUR_EVERYRIDE_TOKEN");
            JSONObject data = new JSONObject();
            data.put("username", user);
            data.put("password", password);
            String lat = String.valueOf(placemark.getLatitude());
            String lng = String.valueOf(placemark.getLongitude());
            data.put("geoLat", lat);
            data.put("geoLng", lng);
            JSONObject vehicle = new JSONObject();
            vehicle.put("providerID", placemark.getModelInfo().getModelId());
            vehicle.put("geoLat", lat);
            vehicle.put("geoLng", lng);
            vehicle.put("address", "");
            // Models that applyCarCategory handles send empty plates and put the placemark id in
            // virtualRentalID; any other model sends the placemark id as plates. Example: model
            // "220" gets carCategoryID "9", virtualRentalTypeID "3" and plates "".
            if (!applyCarCategory(vehicle, placemark)) {
                vehicle.put("plates", placemark.getId());
            } else {
                vehicle.put("plates", "");
            }
            data.put("vehicle", vehicle);

            request.put("data", data);
            stringRequest = request.toString();
        } catch (JSONException ignore) {
        }
        return stringRequest;
    }

    /**
     * Uses the same credentials and vehicle block as the booking body, wrapped in a booking object
     * that carries the stored booking id and an empty dateEnd.
     */
    private String buildCancelRequest(String user, String password, MapLayerPlacemark placemark) {
        JSONObject request = new JSONObject();
        String stringRequest = "";
        try {
            request.put("token", "YOUR_EVERYRIDE_TOKEN");
            JSONObject data = new JSONObject();
            data.put("username", user);
            data.put("password", password);
            String lat = String.valueOf(placemark.getLatitude());
            String lng = String.valueOf(placemark.getLongitude());
            data.put("geoLat", lat);
            data.put("geoLng", lng);
            JSONObject vehicle = new JSONObject();
            vehicle.put("providerID", placemark.getModelInfo().getModelId());
            vehicle.put("geoLat", lat);
            vehicle.put("geoLng", lng);
            vehicle.put("address", "");
            if (!applyCarCategory(vehicle, placemark)) {
                vehicle.put("plates", placemark.getId());
            } else {
                vehicle.put("plates", "");
            }

            JSONObject booking = new JSONObject();
            // Uses the booking id saved on the placemark, which reserveRemote stores after a
            // successful booking.
            booking.put("bookingID", placemark.getModelInfo().getBookingId());
            booking.put("dateEnd", "");
            booking.put("vehicle", vehicle);
            data.put("booking", booking);

            request.put("data", data);
            stringRequest = request.toString();
        } catch (JSONException ignore) {
        }
        return stringRequest;
    }

    // Adds the category fields for models 210 and 220; returns true when the vehicle is then sent without plates.
    private boolean applyCarCategory(JSONObject vehicle, MapLayerPlacemark placemark) {
        try {
            // Any other model id, null included, leaves vehicle unchanged and returns false.
            if ("210".equals(placemark.getModelInfo().getModelId())) {
                vehicle.put("carCategoryTypeID", "1");
                vehicle.put("carCategoryID", "8");
                vehicle.put("virtualRentalTypeID", "2");
                vehicle.put("virtualRentalID", placemark.getId());
                return true;
            } else if ("220".equals(placemark.getModelInfo().getModelId())) {
                vehicle.put("carCategoryTypeID", "1");
                vehicle.put("carCategoryID", "9");
                vehicle.put("virtualRentalTypeID", "3");
                vehicle.put("virtualRentalID", placemark.getId());
                return true;
            }
        } catch (JSONException e) {
            // ignore
        }
        // Also reached when a put fails, in which case some category fields may already be in
        // vehicle.
        return false;
    }
}
