/*
 * Connects a car-sharing service to the map as a single shared instance that keeps one account per
 * device. Sign-in shows a login dialog, then checks the credentials in the background by reading
 * the user profile. On success it stores the password and customer id in preferences, and every
 * later API call reuses them. Booking takes three steps: posting a reservation request, reading
 * the offers for that request, and posting the first offer. Fetching placemarks lists the
 * account's still-active reservations.
 */
package com.calvalio.CTPM.data.pogo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.ApiResponse;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.data.HttpException;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.json.JSONArray;
import org.json.JSONObject;

public class PogoService extends CarActionablePlacemarkService {

    /**
     * Created on the first getInstance call and reused afterwards, so the credentials below are
     * shared by every caller.
     */
    private static PogoService instance;

    /**
     * Loaded from preferences at construction, set on sign-in and cleared on sign-out. Every API
     * call pairs the username with this password.
     */
    private String password;
    private String customerId;

    public static PogoService getInstance(Context context) {
        if (PogoService.instance == null) {
            PogoService.instance = new PogoService(context);
        }

        // Only a FragmentActivity context replaces the stored one. Any other kind of context
        // leaves the earlier context in place.
        if (context instanceof FragmentActivity) {
            PogoService.instance.setContext(context);
        }

        return PogoService.instance;
    }

    private PogoService(Context context) {
        super(context, "pogo");
        // Restoring the saved values lets an earlier sign-in survive a process restart.
        password = getPreferences().getString("pogo_password", null);
        customerId = getPreferences().getString("pogo_customer_id", null);
    }


    @Override
    public boolean hasUsername(int layerId) {
        // The layerId is ignored, so every layer shares one account, and it counts as present once
        // a customer id exists.
        return !NumberFormatUtils.isEmpty(customerId);
    }

    @Override
    protected boolean isReservable() {
        return false;
    }

    @Override
    public String getServiceName() {
        // Returns the customer id, which is null when signed out. Sign-in stats record this value.
        return customerId;
    }

    @Override
    public void signOut(final MapLayer layer) {
        super.signOut(layer);
        // Both fields and their preference keys are cleared, so hasUsername turns false and the
        // next construction reloads nothing.
        password = null;
        customerId = null;
        getPreferences().edit()
                .remove("pogo_password")
                .remove("pogo_customer_id")
                .apply();
    }

    @Override
    public void signIn(final MapLayer layer, LatLng latLng, final MapLayerPlacemark placemark) {
        showLoginDialog(new SharingServiceLoginDialog.LoginListener() {
            @Override
            public void onSignIn(final DialogInterface dialog, String email, String password) {
                // Username and password are set before the check, so they stay in memory after a
                // failed attempt but are persisted only on success.
                setUsername(email);
                PogoService.this.password = password;
                new AsyncTask<Void, Void, Boolean>() {
                    // Runs off the main thread because the profile check is a network call.
                    protected Boolean doInBackground(Void... params) {
                        BaseOnlineSource api = new BaseOnlineSource(getContext(), true);
                        api.setCredentials(getUsername(), PogoService.this.password);
                        try {
                            // A readable JSON profile leads to customerId being parsed from it.
                            // isSignedIn is checked only after that assignment.
                            JSONObject response = api.get(PogoUrls.USER_PROFILE_URL, false).getJson();
                            if (response != null) {
                                customerId = parseCustomerId(response);
                                if (isSignedIn(layer)) {
                                    // The credentials are written to preferences only here, after
                                    // the account has been confirmed.
                                    getPreferences().edit()
                                            .putString("pogo_password", PogoService.this.password)
                                            .putString("pogo_customer_id", customerId)
                                            .apply();
                                    StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_signed_in, layer.getName());
                                    com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackSignInResult(layer, null, "sign-in-successful", getServiceName());
                                    return true;
                                }
                            }
                        } catch (Exception e) {
                        }
                        // A null response, a failed check or any exception all end here as false,
                        // which shows the invalid-credentials message.
                        return false;
                    }

                    // Runs on the main thread, so the dialog and listeners can be touched here.
                    protected void onPostExecute(Boolean result) {
                        if (result) {
                            dialog.dismiss();
                            if (placemark != null) {
                                // Signed in now, the car is booked once and the result applied.
                                reserve(layer, placemark);
                            }
                        } else if (dialog instanceof SharingServiceLoginDialog) {
                            ((SharingServiceLoginDialog) dialog).showInvalidCredentials();
                        }
                        // Listeners are told on both outcomes, with a null placemark, as SUCCESS
                        // or ERROR.
                        for (PlacemarkActionHandler.ActionListener listener : getListeners()) {
                            listener.onActionResult(layer, null, result ? CarActionStatus.SUCCESS : CarActionStatus.ERROR);
                        }
                    }
                }.execute();
            }
        }, layer);
    }

    @Override
    protected CarActionStatus reserveRemote(MapLayer layer, MapLayerPlacemark placemark) {
        // Each call builds a fresh client with the stored credentials. The request, offer lookup
        // and offer booking all share this one client.
        BaseOnlineSource api = new BaseOnlineSource(getContext(), true);
        api.setCredentials(getUsername(), password);
        String reservationLocation;
        String reservationId;
        try {
            // The request body pairs the customer id with the vehicle id. The server's answer is
            // read only from the Location header.
            reservationLocation = api.post(PogoUrls.RESERVATION_REQUEST_URL, PogoUrls.reservationRequestBody(customerId, placemark.getId())).getHeader("Location");
            if (!NumberFormatUtils.isEmpty(reservationLocation)) {
                // The reservation request id is the last path segment of the Location header.
                String[] path = reservationLocation.split("/");
                // For a Location ending in "/requests/123", "123" is taken. A value with no '/'
                // splits into one element and falls through to ERROR.
                if (path.length > 1) {
                    reservationId = path[path.length - 1];
                    CarActionStatus status = resolveOffer(api, reservationId);
                    if (status == CarActionStatus.SUCCESS) {
                        // The local placemark is changed only when the offer is booked.
                        placemark.getAnnotationInfo().setTitle(getContext().getString(R.string.reserved_vehicle));
                        // Held for 15 minutes.
                        placemark.getModelInfo().setReservedUntil(System.currentTimeMillis() + 900000);
                        // The booking id is the vehicle's placemark id, not the reservation
                        // request id.
                        placemark.getModelInfo().setBookingId(placemark.getId());
                    }
                    return status;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when the header is empty, when the path check fails, or when any step throws.
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelRemote(MapLayerPlacemark placemark) {
        // Cancelling is not done remotely and always reports ERROR.
        return CarActionStatus.ERROR;
    }

    @Override
    protected List<MapLayerPlacemark> fetchPlacemarks(int markerColor) {
        // Lists the account's own reservations rather than free vehicles, under the same stored
        // credentials.
        BaseOnlineSource api = new BaseOnlineSource(getContext(), true);
        api.setCredentials(getUsername(), password);
        List<MapLayerPlacemark> out = new ArrayList<MapLayerPlacemark>();
        try {
            JSONObject response = api.get(PogoUrls.RESERVATIONS_URL).getJson();
            if (response != null) {
                JSONArray reservations = response.optJSONArray("listData");
                if (reservations != null) {
                    for (int i = 0; i < reservations.length(); i++) {
                        JSONObject reservation = reservations.optJSONObject(i);
                        if (reservation != null) {
                            MapLayerPlacemark placemark = MapLayerPlacemark.CreatePogoVehicle(getContext(), reservation, markerColor);
                            // Only reservations whose reservedUntil time is still in the future
                            // are kept, so expired ones never reach the map.
                            if (placemark != null && placemark.getModelInfo().getReservedUntil() > System.currentTimeMillis()) {
                                out.add(placemark);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }

    private String parseCustomerId(JSONObject response) {
        if (response != null) {
            // Only the first customer in the array is used. An empty or missing array gives null.
            JSONArray customers = response.optJSONArray("customers");
            if (customers != null && customers.length() > 0) {
                JSONObject customer = customers.optJSONObject(0);
                if (customer != null) {
                    // optInt yields 0 when "id" is missing, so this can return "0". An id of 4521
                    // becomes "4521".
                    return customer.optInt("id") + "";
                }
            }
        }
        return null;
    }

    private CarActionStatus resolveOffer(BaseOnlineSource api, String requestId) throws
            HttpException,
            IOException,
            KeyManagementException,
            NoSuchAlgorithmException,
            OAuthCommunicationException,
            OAuthExpectationFailedException,
            OAuthMessageSignerException {

        // An empty listData array makes optJSONObject(0) return null, which ends in ERROR.
        JSONObject offerResponse = api.get(PogoUrls.offersUrl(requestId)).getJson();
        if (offerResponse != null) {
            JSONArray offers = offerResponse.optJSONArray("listData");
            if (offers != null) {
                JSONObject offer = offers.optJSONObject(0);
                if (offer != null) {
                    // Only the first offer is booked, and a missing "id" becomes 0.
                    return reserveOffer(api, offer.optInt("id"));
                }
            }
        }
        return CarActionStatus.ERROR;
    }

    private CarActionStatus reserveOffer(BaseOnlineSource api, int offerId) throws HttpException, IOException, KeyManagementException, NoSuchAlgorithmException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        // A form-encoded body, for example "offerId=37".
        String postFields = "offerId=" + offerId;

        ApiResponse response = api.post(PogoUrls.RESERVATIONS_URL, postFields);
        // Only HTTP 200 or 201 counts as booked. Exceptions pass up to reserveRemote, which
        // returns ERROR.
        return response.getStatusCode() == 200 || response.getStatusCode() == 201 ? CarActionStatus.SUCCESS : CarActionStatus.ERROR;
    }
}
