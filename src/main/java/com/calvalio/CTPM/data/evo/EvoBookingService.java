/*
 * Books, cancels and shows a car through an XML web service and logs in again before every remote
 * call. login posts the username and the password field; when the XML Success reads "true", it
 * caches the returned user token and user id in session, which the booking requests then use and
 * getServiceName exposes. Sign-in runs that login on a background task, saves the password on
 * success and books the tapped car, if there is one; on failure it signs out. A single instance is
 * shared, and its context is refreshed only from a FragmentActivity.
 */
package com.calvalio.CTPM.data.evo;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;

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
import com.calvalio.CTPM.util.StatsTracker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EvoBookingService extends CarActionablePlacemarkService {
    /**
     * Shared instance, created lazily without synchronisation on the first getInstance call.
     */
    private static EvoBookingService instance;
    /**
     * Set as soon as the user submits the dialog, before the login result is known, because login
     * reads this field; signOut clears it.
     */
    private String password;
    /**
     * Holds the user token (first) and the user id (second) from the most recent successful login;
     * each later successful login replaces it.
     */
    private Pair<String, String> session;

    public static EvoBookingService getInstance(Context context) {
        if (instance == null) {
            instance = new EvoBookingService(context);
        }

        // A context of another type is used only when the instance is created; after that it never
        // replaces the held context.
        if (context instanceof FragmentActivity) {
            instance.setContext(context);
        }

        return instance;
    }

    private EvoBookingService(Context context) {
        super(context, "evo");
        // Restores the password saved by an earlier successful sign-in, or null if there is none.
        password = super.getPreferences().getString("evo_password", null);
    }

    @Override
    public void signOut(MapLayer layer) {
        // The base sign-out runs first, and then the saved and in-memory password are dropped;
        // session is not changed.
        super.signOut(layer);
        super.getPreferences().edit().remove("evo_password").apply();
        password = null;
    }

    @Override
    public String getServiceName() {
        // Returns the user id from the last successful login, or null before any login has
        // succeeded; sign-in tracking reads it right after login sets it.
        return session != null ? session.second : null;
    }

    @Override
    public void signIn(final MapLayer layer, LatLng latLng, final MapLayerPlacemark placemark) {
        showLoginDialog(new SharingServiceLoginDialog.LoginListener() {
            @Override
            public void onSignIn(final DialogInterface dialog, String username, final String newPassword) {
                setUsername(username);
                // Stored before the check because login reads this field and takes no password
                // parameter.
                password = newPassword;

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        BaseOnlineSource source = new BaseOnlineSource(getContext(), true);
                        source.setContentType("text/xml");

                        try {
                            Pair<String, String> auth = login(source);
                            // A null result means a non-200 reply or a Success value other than
                            // "true"; that case, like an exception, signs the user out, which also
                            // clears the rejected password.
                            if (auth != null) {
                                getPreferences().edit()
                                        .putString("evo_password", password)
                                        .apply();

                                StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_signed_in, layer.getName());
                                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackSignInResult(layer, null, "sign-in-successful", getServiceName());

                                return true;
                            } else {
                                signOut(layer);
                            }
                        } catch (Exception e) {
                            signOut(layer);
                        }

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

                        // Listeners get SUCCESS or ERROR with a null placemark; a failed attempt
                        // leaves the dialog open with the invalid-credentials message.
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
     * Logs in and then requests a booking for the placemark's id. SUCCESS needs HTTP 200 and a
     * CreateBookingResult/Success of "true" in any letter case; the placemark's reservation fields
     * are not changed here.
     */
    @Override
    protected CarActionablePlacemarkService.CarActionStatus reserveRemote(MapLayer activeLayer, MapLayerPlacemark placemark) {
        BaseOnlineSource source = new BaseOnlineSource(getContext(), true);
        source.setContentType("text/xml");

        try {
            // A failed login skips the booking call, and the method returns ERROR.
            Pair<String, String> auth = login(source);
            if (auth != null) {
                ApiResponse response = source
                        .post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx",
                                EvoRequestBuilder.buildCreateBookingRequest(auth.first, auth.second, placemark.getId()));

                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    Document result = response.getDocument();
                    XPathFactory factory = XPathFactory.newInstance();
                    // evaluate returns the text of the first match, or an empty string when the
                    // element is missing, and that counts as failure.
                    if ("true".equalsIgnoreCase(factory.newXPath().evaluate("//CreateBookingResult/Success", result))) {
                        return CarActionablePlacemarkService.CarActionStatus.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionablePlacemarkService.CarActionStatus.ERROR;
    }

    /**
     * Follows the same login-then-call pattern as reserveRemote; only a confirmed cancellation
     * clears the placemark's end time and booking id.
     */
    @Override
    protected CarActionablePlacemarkService.CarActionStatus cancelRemote(MapLayerPlacemark placemark) {
        BaseOnlineSource source = new BaseOnlineSource(getContext(), true);
        source.setContentType("text/xml");

        try {
            Pair<String, String> auth = login(source);
            if (auth != null) {
                ApiResponse response = source
                        .post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx",
                                EvoRequestBuilder.buildCancelBookingRequest(auth.first, auth.second, placemark.getId()));

                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    Document result = response.getDocument();
                    XPathFactory factory = XPathFactory.newInstance();
                    if ("true".equalsIgnoreCase(factory
                            .newXPath().evaluate("//CancelBookingResult/Success", result))) {
                        placemark.getModelInfo().setReservedUntil(0);
                        placemark.getModelInfo().setBookingId(null);
                        return CarActionablePlacemarkService.CarActionStatus.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return CarActionablePlacemarkService.CarActionStatus.ERROR;
    }

    /**
     * Logs in and asks for the current booking. The list holds at most one placemark, built from
     * the first CurrentBooking node, and its end time is not checked.
     */
    @Override
    protected List<MapLayerPlacemark> fetchPlacemarks(int markerColor) {
        BaseOnlineSource source = new BaseOnlineSource(getContext(), true);
        source.setContentType("text/xml");

        List<MapLayerPlacemark> placemarks = new ArrayList<>();

        try {
            Pair<String, String> auth = login(source);
            if (auth != null) {
                ApiResponse response = source
                        .post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx",
                                EvoRequestBuilder.buildCurrentBookingRequest(auth.first, auth.second));
                if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    Document result = response.getDocument();
                    XPathFactory factory = XPathFactory.newInstance();
                    // Evaluating to NODE gives null when no CurrentBooking element exists, and the
                    // list then stays empty.
                    Node bookingNode = (Node) factory
                            .newXPath().evaluate("//CurrentBooking", result, XPathConstants.NODE);
                    if (bookingNode != null) {
                        placemarks.add(MapLayerPlacemark.CreateEvoVehicle(super.getContext(), factory, bookingNode, markerColor));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The list is empty after a failed login, a non-200 reply, a reply with no booking, or any
        // exception.
        return placemarks;
    }

    // Validates the stored credentials and caches the returned user token and user id.
    private Pair<String, String> login(BaseOnlineSource source) throws HttpException, IOException, KeyManagementException, NoSuchAlgorithmException, XPathExpressionException, OAuthCommunicationException, OAuthExpectationFailedException, OAuthMessageSignerException {
        ApiResponse response = source.post("https://fo.evo.vulog.com/bcaa-api/frontoffice/frontoffice_v1.5/frontofficeservice.asmx",
                EvoRequestBuilder.buildLoginRequest(getUsername(), password));
        // Any status other than HTTP 200 returns null and leaves session unchanged.
        if (response.getStatusCode() == HttpURLConnection.HTTP_OK) {
            Document result = response.getDocument();
            XPathFactory factory = XPathFactory.newInstance();
            // Success is compared without regard to case, so "True" also passes; missing elements
            // read as empty strings.
            if ("true".equalsIgnoreCase(factory.newXPath().evaluate("//ValidateLoginResult/Success", result))) {
                String userToken = factory.newXPath().evaluate("//ValidateLoginResult/Content/UserToken", result);
                String userId = factory.newXPath().evaluate("//ValidateLoginResult/Content/UserId", result);
                // Callers pass first and second to the request builders in that order, and
                // getServiceName reads second.
                session = new Pair<>(userToken, userId);
                return session;
            }
        }
        // A failed check leaves the session from the previous successful login in place.
        return null;
    }
}
