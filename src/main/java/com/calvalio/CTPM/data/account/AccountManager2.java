package com.calvalio.CTPM.data.account;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.communauto.CommunautoService;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;

/**
 * The reservation-site account shared by the Communauto family of services (Communauto, Vrtucar,
 * CarShare Halifax, Communauto Paris) and the "automobile" layer. Signing in happens in a web view
 * on the layer's account page; the cookies the site sets there become the session that every
 * BaseOnlineSource of these services sends. One account is signed in at a time: signing in for
 * another provider replaces the session.
 */
public class AccountManager2 extends SharingLayer {
    /**
     * All four keys are removed together on signOut. SIGNED_IN_LAYERS is written at sign-in and
     * the other three in startSession.
     */
    private static final String SESSION_COOKIES = "automobile_session_cookies";
    private static final String SESSION_URL = "automobile_session_url";
    private static final String SESSION_PROVIDER = "automobile_session_provider";
    private static final String SIGNED_IN_LAYERS = "automobile_signed_in_layers";

    private static AccountManager2 instance;
    /**
     * A null store gives the default in-memory store, so cookies last only for the process; the
     * constructor rebuilds them from preferences. ACCEPT_ALL keeps cookies from any host.
     */
    private final CookieManager session = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
    /**
     * 0 means signed out, and hasUsername is then false for every layer.
     */
    private int sessionProvider;
    /**
     * Layer ids are kept as strings because preference string sets hold strings.
     */
    private final Set<String> signedInLayers = new HashSet<>();

    public static AccountManager2 getInstance(Context context) {
        if (instance == null) {
            instance = new AccountManager2(context);
        }

        // Only a FragmentActivity replaces the held context; other contexts just get the existing
        // instance.
        if (context instanceof FragmentActivity) {
            instance.setContext(context);
        }

        return instance;
    }

    private AccountManager2(Context context) {
        super(context, "automobile");
        sessionProvider = getPreferences().getInt(SESSION_PROVIDER, 0);
        signedInLayers.addAll(getPreferences().getStringSet(SIGNED_IN_LAYERS, new HashSet<String>()));
        String url = getPreferences().getString(SESSION_URL, null);
        String cookies = getPreferences().getString(SESSION_COOKIES, null);
        // The cookies are replayed only when both the URL and the cookie string were saved.
        if (url != null && cookies != null) {
            addCookies(url, cookies);
        }
    }

    /**
     * The cookie session of the signed-in account, for BaseOnlineSource.setSession.
     */
    public CookieManager getSession() {
        return session;
    }

    /**
     * The provider whose account the session belongs to; 0 when signed out.
     */
    public int getSessionProvider() {
        return sessionProvider;
    }

    /**
     * The site gives no account name to show, so none is reported.
     */
    @Override
    public String getServiceName() {
        return null;
    }

    /**
     * Whether the account is signed in for the layer with this id.
     */
    @Override
    public boolean hasUsername(int layerId) {
        return sessionProvider != 0 && signedInLayers.contains(String.valueOf(layerId));
    }

    /**
     * The "sign-in" action of the automobile layer itself signs in to the Communauto account.
     */
    @Override
    public void signIn(MapLayer layer, LatLng location, MapLayerPlacemark placemark) {
        // Provider 1 and no service, so no reservation follows the sign-in.
        signIn(layer, placemark, 1, null);
    }

    /**
     * Signs in to the account of the provider through the layer's account page. Once signed in,
     * listeners are told, and a placemark that was being reserved is handed back to the service.
     */
    public void signIn(final MapLayer layer, final MapLayerPlacemark placemark, final int providerId, final CommunautoService service) {
        // Already signed in for this provider and layer: the web view is skipped.
        if (sessionProvider == providerId && layer != null && hasUsername(layer.getId())) {
            onSignedIn(layer, placemark, service);
            return;
        }
        final String accountUrl = layer != null ? layer.getAccountUrl() : null;
        if (NumberFormatUtils.isEmpty(accountUrl)) {
            notifyListeners(layer, CarActionablePlacemarkService.CarActionStatus.ERROR);
            return;
        }

        // A one-slot array lets the client reach a dialog that is assigned only after the client
        // is built. It can still be null if a page finishes before the assignment.
        final Dialog[] dialog = new Dialog[1];
        dialog[0] = showLoginWebDialog(layer, accountUrl, new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The web view keeps its own cookie jar, separate from the java.net session, so
                // its cookies are copied over.
                String cookies = android.webkit.CookieManager.getInstance().getCookie(url);
                // The site leaves its sign-in page once the credentials are accepted; the cookies
                // it has set by then are the session.
                if (!url.equals(accountUrl) && !NumberFormatUtils.isEmpty(cookies)) {
                    startSession(providerId, url, cookies);
                    // layer is non-null here, since accountUrl came from it.
                    signedInLayers.add(String.valueOf(layer.getId()));
                    // A copy is stored, so later changes to signedInLayers do not touch the set
                    // handed to the preferences.
                    getPreferences().edit().putStringSet(SIGNED_IN_LAYERS, new HashSet<>(signedInLayers)).apply();
                    if (dialog[0] != null && dialog[0].isShowing()) {
                        dialog[0].dismiss();
                    }
                    StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_signed_in, layer.getName());
                    com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackSignInResult(layer, null, "sign-in-successful", getServiceName());
                    onSignedIn(layer, placemark, service);
                }
            }
        });
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        session.getCookieStore().removeAll();
        sessionProvider = 0;
        signedInLayers.clear();
        getPreferences().edit()
                .remove(SESSION_COOKIES)
                .remove(SESSION_URL)
                .remove(SESSION_PROVIDER)
                .remove(SIGNED_IN_LAYERS)
                .apply();
    }

    private void onSignedIn(MapLayer layer, MapLayerPlacemark placemark, CommunautoService service) {
        notifyListeners(layer, CarActionablePlacemarkService.CarActionStatus.SUCCESS);
        if (placemark != null && service != null) {
            service.reserve(layer, placemark);
        }
    }

    private void notifyListeners(MapLayer layer, CarActionablePlacemarkService.CarActionStatus status) {
        for (PlacemarkActionHandler.ActionListener listener : getListeners()) {
            listener.onActionResult(layer, null, status);
        }
    }

    /**
     * Replaces the session with the cookies of the given provider's account and stores them.
     */
    private void startSession(int providerId, String url, String cookies) {
        // A different provider drops the previous account's cookies and layers. The same provider
        // adds to them.
        if (providerId != sessionProvider) {
            session.getCookieStore().removeAll();
            signedInLayers.clear();
        }
        sessionProvider = providerId;
        addCookies(url, cookies);
        // Only the last sign-in URL and cookie string are kept; the constructor replays them on
        // the next start.
        getPreferences().edit()
                .putInt(SESSION_PROVIDER, providerId)
                .putString(SESSION_URL, url)
                .putString(SESSION_COOKIES, cookies)
                .apply();
    }

    /**
     * Adds "name=value; name2=value2" cookies, as a web view reports them, for the site of url.
     */
    private void addCookies(String url, String cookies) {
        // url must be a valid URI, or URI.create throws IllegalArgumentException.
        URI uri = URI.create(url);
        for (String pair : cookies.split(";")) {
            // Splits at the first '=', so "b=x=y" gives name "b" and value "x=y". Pairs with no
            // name or no '=' are skipped.
            int equals = pair.indexOf('=');
            if (equals > 0) {
                HttpCookie cookie = new HttpCookie(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                cookie.setDomain(uri.getHost());
                cookie.setPath("/");
                // Version 0 cookies are sent back as plain name=value pairs. Host domain and path
                // "/" let them match every page of that site.
                cookie.setVersion(0);
                session.getCookieStore().add(uri, cookie);
            }
        }
    }
}
