/*
 * Connects the map's bike-sharing layer to a remote membership service: it signs members in and
 * up, keeps their credentials, session cookies and current plan, and fetches config, plans,
 * countries and unlock codes. One lazily created singleton holds all of that state, and every
 * static network method reaches it through getInstance, so a sign-in on a background thread leaves
 * the cookies and member id that the next request's createSource picks up. Account and plan fields
 * are persisted in preferences under keys suffixed with an underscore and an id, and loadAccount
 * reads them back. UI entry points (showLayer, showActionSheet, performAction) run network calls
 * in AsyncTasks, store the results and then notify the listeners or open an EightDFlowDialog.
 */
package com.calvalio.CTPM.data.crypto;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.format.DateUtils;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.ApiResponse;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.dialog.eightd.EightDFlowDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.eightd.ApiErrors;
import com.calvalio.CTPM.model.eightd.EightDAddress;
import com.calvalio.CTPM.model.eightd.EightDCountry;
import com.calvalio.CTPM.model.eightd.EightDUser;
import com.calvalio.CTPM.model.eightd.Plan;
import com.calvalio.CTPM.model.eightd.UnlockCodes;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.PBSCGiftCode;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Placemark action handler for one sharing service; the per-account state below is shared by every
 * caller through the singleton.
 */
public class EightDSource extends SharingLayer {
    /**
     * The single shared object; static methods such as signIn and fetchPlans read and write its
     * fields directly, so they all act on one account at a time.
     */
    private static EightDSource instance;
    /**
     * The current account: member id, login name, password and the raw cookie header kept from the
     * last sign-in or sign-up, which createSource attaches to every later request.
     */
    private String memberId, username, password, cookies;
    /**
     * -1 means no account has been loaded yet, so the first hasUsername call with any index always
     * reads preferences.
     */
    private int accountIndex = -1;
    private Plan plan;
    private boolean needsFirstKey, hasShippingAddress;
    private int unlockCount;
    /**
     * Layer id that config was last fetched for; together with config it decides whether showLayer
     * must fetch again.
     */
    private int lastLayerId;
    /**
     * The "keyValues" object from the config endpoint; signUrl reads its public key and the age
     * and billing getters read their settings from it, so those return defaults or null until
     * showLayer has fetched it.
     */
    private JSONObject config;

    /**
     * Returns the one shared instance and creates it on first call. Any later call with a
     * FragmentActivity replaces the stored context, so dialogs and casts to TransitActivity use
     * the latest screen; other context types leave the old one in place.
     */
    public static EightDSource getInstance(Context c) {
        if (instance == null) {
            instance = new EightDSource(c);
        }
        if (c instanceof FragmentActivity) {
            // swap in new context, even when not recreating instance
            instance.setContext(c);
        }
        return instance;
    }

    public Plan getPlan() {
        return plan;
    }

    public int getUnlockCount() {
        return unlockCount;
    }

    private EightDSource(Context context) {
        super(context, "eightD");
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    /**
     * Loads config and, when signed in, the member's data off the main thread, then stores the
     * user and tells every listener that placemarks are ready and whether the layer is signed in.
     */
    @Override
    public void showLayer(final MapLayer layer) {
        // load user data if signed in
        new AsyncTask<Void, Void, EightDUser>() {

            @Override
            protected EightDUser doInBackground(Void... voids) {
                // Config is fetched once per layer: again only when none is held or the layer id
                // differs from the last fetch, so switching layer A to B and back fetches three
                // times.
                if (config == null || lastLayerId != layer.getId()) {
                    config = EightDSource.fetchConfig(getContext(), layer);
                    lastLayerId = layer.getId();
                }
                if (isSignedIn(layer)) {
                    return EightDSource.fetchUser(getContext(), layer);
                } else {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(EightDUser user) {
                // A null user (signed out, or any failed request) leaves the stored account and
                // plan as they were.
                if (user != null) {
                    storeUser(user, layer);
                }
                for (PlacemarkActionHandler.ActionListener listener : getListeners()) {
                    listener.onPlacemarksLoaded(layer, isSignedIn(layer));
                }
            }
        }.execute();
    }

    /**
     * Accepts a placemark only if at least one of its model actions is valid for the user's
     * location and the layer is not cached. The context must be a TransitActivity or the cast
     * throws.
     */
    @Override
    public boolean acceptsPlacemark(MapLayer layer, MapLayerPlacemark placemark) {
        TransitActivity activity = (TransitActivity) getContext();
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (action.isValid(activity, activity.getUserLocation(), placemark.getPosition(), this, layer)) {
                return !layer.isCached();
            }
        }
        return false;
    }

    /**
     * Builds a bottom sheet with one entry per action this layer can handle locally, then shows it
     * and records a stats event.
     */
    @Override
    public void showActionSheet(Activity activity, final MapLayer layer, final MapLayerPlacemark placemark,
            final com.google.android.gms.maps.model.Marker callback) {
        com.cocosw.bottomsheet.BottomSheet.Builder builder = new com.cocosw.bottomsheet.BottomSheet.Builder(activity);
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (canHandleLocally(action, (TransitActivity) activity, placemark, layer)) {
                // A fresh view id becomes the action's menu id, so onMenuItemSelected can map the
                // clicked item id back to this action.
                action.setMenuId(generateViewId());
                builder.sheet(action.getMenuId(), action.getTitle());
                // With an active plan, an unlock action that has arguments gets a title naming the
                // plan and, if the plan ends, a relative expiry text from formatRelativeDate.
                // Without a plan, the purchase action gets a title that asks the user to sign in
                // or, once signed in, just to buy a pass.
                if (hasActivePlan(layer)) {
                    if ("unlock".equalsIgnoreCase(action.getId()) && action.getArgs().size() > 0) {
                        String subtitle = getContext().getString(R.string.current_pass_name, plan.getName());
                        if (plan.getEndTime() != null) {
                            String when = formatRelativeDate(plan.getEndTime().getTime());
                            subtitle += "\n" + getContext().getString(R.string.expires_date, when);
                        }
                        builder.title(subtitle);
                    }
                } else {
                    if ("purchase".equalsIgnoreCase(action.getId())) {
                        // write description under Purchase
                        if (!isSignedIn(layer)) {
                            // offer to sign in
                            builder.title(super.getContext().getString(R.string.no_active_pass_purchase_or_sign_in, layer.getName()));
                        } else {
                            // offer to purchase
                            builder.title(super.getContext().getString(R.string.no_active_pass_purchase));
                        }
                    }
                }
            }
        }
        // Every click, including the cancel item added below, goes to onMenuItemSelected, which
        // ignores ids that match no action.
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onMenuItemSelected(which, layer, placemark, callback);
            }
        });

        com.cocosw.bottomsheet.BottomSheet bottomSheet = builder.build();
        // The cancel item is added to the built sheet's menu rather than through the builder,
        // using fixed resource ids.
        bottomSheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        // The sheet is shown only while the activity is alive; a finishing activity gets no sheet,
        // though the stats event is still sent.
        if (activity != null && !activity.isFinishing()) {
            bottomSheet.show();
        }

        // allow multi-line subtitle
        TextView tvTitle = ButterKnife.findById(bottomSheet, R.id.bottom_sheet_title);
        if (tvTitle != null) {
            tvTitle.setSingleLine(false);
        }

        StatsTracker.getInstance(activity).trackEvent(
                R.string.stats_sharing,
                R.string.stats_service_show_action_sheet,
                layer.getName());
    }

    /**
     * Switches to the given saved account if it differs from the loaded one, then reports true
     * only when username, password and member id are all present; cookies and plan are not
     * required.
     */
    @Override
    public boolean hasUsername(int accountIndex) {
        // switch accounts if needed
        if (this.accountIndex != accountIndex) {
            loadAccount(accountIndex);
        }
        return username != null && password != null && memberId != null;
    }

    /**
     * Reads one account's credentials, cookies and plan from preferences under keys ending in an
     * underscore and the index, such as "eightd_username_0" for index 0.
     */
    private void loadAccount(int accountIndex) {
        this.accountIndex = accountIndex;
        String iAcctIndex = "_" + accountIndex;
        memberId = getPreferences().getString("eightd_member_id" + iAcctIndex, null);
        username = getPreferences().getString("eightd_username" + iAcctIndex, null);
        password = getPreferences().getString("eightd_password" + iAcctIndex, null);
        cookies = getPreferences().getString("eightd_cookies" + iAcctIndex, null);
        // load plan data
        String planId = getPreferences().getString("eightd_plan_id" + iAcctIndex, null);
        // A plan is rebuilt only when a plan id is stored; max bikes defaults to 1, and an expiry
        // of -1 (what storePlan writes when there is no end time) leaves the end time unset.
        if (planId != null) {
            plan = new Plan();
            plan.setId(planId);
            plan.setName(getPreferences().getString("eightd_plan_name" + iAcctIndex, null));
            plan.setMaxBikes(getPreferences().getInt("eightd_plan_max_bikes" + iAcctIndex, 1));
            long li = getPreferences().getLong("eightd_plan_expire" + iAcctIndex, -1L);
            if (li != -1L) {
                plan.setEndTime(new Date(li));
            }
        }
        // The unlock count is keyed by member id with no underscore, the same key
        // incrementUnlockCount writes, so it follows the member rather than the account slot.
        unlockCount = getPreferences().getInt("eightd_unlock_count" + memberId, 0);
    }

    @Override
    public void signIn(final MapLayer layer, LatLng userLocation, final MapLayerPlacemark placemark) {
        showLoginDialog(layer, placemark, null);
    }

    /**
     * Opens the shared login dialog for this layer and, when oldValue is given, fills in the user
     * name field with it.
     */
    public void showLoginDialog(final MapLayer layer, final MapLayerPlacemark placemark, String oldValue) {

        SharingServiceLoginDialog dialog = showLoginDialog(new SharingServiceLoginDialog.LoginListener() {
            @Override
            public void onSignIn(final DialogInterface dialogInterface, String user, String pass) {
                // Username and password must be set on this object before the background task
                // starts, because the static signIn reads them from the shared instance to build
                // its request body.
                setUsername(user);
                password = pass;
                new AsyncTask<Void, Void, EightDUser>() {
                    @Override
                    protected EightDUser doInBackground(Void... voids) {
                        return EightDSource.signIn(getContext(), layer);
                    }

                    @Override
                    protected void onPostExecute(EightDUser user) {
                        onUserLoaded(user);
                    }

                    // Runs on the main thread with the result of the static signIn; null means the
                    // login or the member fetch failed.
                    protected void onUserLoaded(EightDUser user) {
                        if (user != null) {
                            storeUser(user, layer);

                            StatsTracker.getInstance(getContext()).trackEvent(
                                    R.string.stats_sharing,
                                    R.string.stats_service_signed_in,
                                    layer.getName());

                            com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackPlacemarkEvent(
                                    layer, null, "sign-in-successful", user.getId());

                            // handle unlock action
                            if (placemark != null) {
                                // The dialog is dismissed in both branches; only a sign-in started
                                // from a placemark goes on to the plan list for that placemark.
                                dialogInterface.dismiss();
                                showPlanList(user, layer, placemark);
                            } else {
                                dialogInterface.dismiss();
                            }
                            // Listeners get SUCCESS or ERROR according to isSignedIn after the
                            // user has been stored, not simply because a user came back.
                            for (PlacemarkActionHandler.ActionListener listener : getListeners()) {
                                listener.onActionResult(
                                        layer,
                                        null,
                                        isSignedIn(layer) ? CarActionablePlacemarkService.CarActionStatus.SUCCESS : CarActionablePlacemarkService.CarActionStatus.ERROR);
                            }
                        } else {
                            // On failure the partial state is cleared through signOut before the
                            // dialog reports invalid credentials; a different dialog type gets
                            // neither step.
                            if (dialogInterface instanceof SharingServiceLoginDialog) {
                                signOut(layer);
                                ((SharingServiceLoginDialog) dialogInterface).showInvalidCredentials();
                            }
                        }
                    }
                }.execute();
            }
        }, layer);

        if (dialog != null && oldValue != null) {
            dialog.setUsername(oldValue);
        }
    }

    /**
     * Calls the parent sign-out, removes this layer's saved credentials, cookies and plan keys,
     * and clears them in memory; the unlock count and the config stay.
     */
    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        String layerId = "_" + layer.getId();
        getPreferences().edit()
                .remove("eightd_member_id" + layerId)
                .remove("eightd_cookies" + layerId)
                .remove("eightd_username" + layerId)
                .remove("eightd_password" + layerId)
                .remove("eightd_plan_id" + layerId)
                .remove("eightd_plan_name" + layerId)
                .remove("eightd_plan_expire" + layerId)
                .remove("eightd_plan_max_bikes" + layerId)
                .apply();
        cookies =
                password =
                        username =
                                memberId = null;
        plan = null;
    }

    /**
     * Returns the member id; fetchUnlockCode and the purchase stats use this value as the member
     * id.
     */
    @Override
    public String getServiceName() {
        return memberId;
    }

    public boolean isNeedsFirstKey() {
        return needsFirstKey;
    }

    public boolean hasShippingAddress() {
        return hasShippingAddress;
    }

    /**
     * Unlock is offered only with an active plan, purchase and purchase-or-sign-in only without
     * one; invalid actions and other ids fall through to the parent's decision.
     */
    @Override
    public boolean canHandleLocally(MapLayerAction action, TransitActivity activity, MapLayerPlacemark placemark, MapLayer layer) {
        LatLng position = placemark != null ? placemark.getPosition() : null;
        if (action.isValid(activity, activity.getUserLocation(), position, this, layer)) {
            if ("unlock".equalsIgnoreCase(action.getId())) {
                return hasActivePlan(layer);
            } else if ("purchase".equalsIgnoreCase(action.getId())) {
                return !hasActivePlan(layer);
            } else if ("purchase-or-sign-in".equalsIgnoreCase(action.getId())) {
                return !hasActivePlan(layer);
            }
        }
        return super.canHandleLocally(action, activity, placemark, layer);
    }

    /**
     * Active means signed in and holding a plan whose status is neither "e" nor "?"; a plan
     * rebuilt by loadAccount has no status set, so here it counts as active.
     */
    public boolean hasActivePlan(MapLayer layer) {
        return isSignedIn(layer) && plan != null && !"e".equals(plan.getStatus()) && !"?".equals(plan.getStatus());
    }

    /**
     * With a user, copies its id, first-key and shipping flags and plan; with null (as after
     * signUp), keeps the current member id and clears the plan. Either way it then persists member
     * id, username, password and cookies under this layer's id.
     */
    private void storeUser(EightDUser user, MapLayer layer) {
        if (user != null) {
            memberId = user.getId();
            needsFirstKey = user.isNeedsFirstKey();
            hasShippingAddress = user.hasShippingAddress();
            storePlan(user.getPlan(), layer);
        } else {
            storePlan(null, layer);
        }
        String layerId = "_" + layer.getId();
        getPreferences().edit()
                .putString("eightd_member_id" + layerId, memberId)
                .putString("eightd_username" + layerId, username)
                .putString("eightd_password" + layerId, password)
                .putString("eightd_cookies" + layerId, cookies)
                .apply();
    }

    /**
     * Sets the current plan and mirrors it to preferences under the layer id, writing -1 as the
     * expiry when the plan has no end time; a null plan removes all four plan keys.
     */
    public void storePlan(Plan plan, MapLayer layer) {
        this.plan = plan;
        String layerId = "_" + layer.getId();
        if (plan != null) {
            long time = -1;
            if (this.plan.getEndTime() != null) {
                time = this.plan.getEndTime().getTime();
            }
            getPreferences().edit()
                    .putString("eightd_plan_id" + layerId, this.plan.getId())
                    .putString("eightd_plan_name" + layerId, this.plan.getName())
                    .putLong("eightd_plan_expire" + layerId, time)
                    .putInt("eightd_plan_max_bikes" + layerId, this.plan.getMaxBikes())
                    .apply();
        } else {
            getPreferences().edit()
                    .remove("eightd_plan_id" + layerId)
                    .remove("eightd_plan_name" + layerId)
                    .remove("eightd_plan_expire" + layerId)
                    .remove("eightd_plan_max_bikes" + layerId)
                    .apply();
        }
    }

    /**
     * Finds the action whose menu id matches the clicked item, looking in the model actions first
     * and then the cell actions, and performs the first match; no match does nothing.
     */
    private void onMenuItemSelected(int which, MapLayer layer, MapLayerPlacemark placemark,
            com.google.android.gms.maps.model.Marker callback) {
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (which == action.getMenuId()) {
                performAction(action, layer, placemark, callback);
                return;
            }
        }
        for (MapLayerAction action : placemark.getCellInfo().getActions()) {
            if (which == action.getMenuId()) {
                performAction(action, layer, placemark, callback);
                return;
            }
        }
    }

    /**
     * Unlock and purchase are matched ignoring case, but purchase-or-sign-in must match exactly;
     * anything else is passed to the parent.
     */
    @Override
    public void performAction(
            MapLayerAction action, final MapLayer layer, final MapLayerPlacemark placemark,
            com.google.android.gms.maps.model.Marker callback)
    {
        if ("unlock".equalsIgnoreCase(action.getId())) {
            showUnlockPlanList(layer, placemark);
        } else if ("purchase".equalsIgnoreCase(action.getId())) {
            showPurchaseDialog(layer, placemark);
        } else if ("purchase-or-sign-in".equals(action.getId())) {
            showPurchaseOrSignInDialog(layer, placemark, callback);
        } else {
            super.performAction(action, layer, placemark, callback);
        }
    }

    /**
     * Offers buying a pass or signing in for a user with no active pass. The context must be an
     * Activity for the builder cast.
     */
    private void showPurchaseOrSignInDialog(final MapLayer layer, final MapLayerPlacemark placemark,
            final com.google.android.gms.maps.model.Marker callback) {
        com.cocosw.bottomsheet.BottomSheet.Builder builder = new com.cocosw.bottomsheet.BottomSheet.Builder((Activity) super.getContext());
        // Only the sign-in id is kept; the purchase item gets its own generated id, and the
        // listener treats every id other than sign-in and cancel as purchase.
        final int signInMenuId = generateViewId();
        builder.sheet(generateViewId(), R.string.purchase_access_pass);
        builder.sheet(signInMenuId, R.string.sign_in);
        // write description under Purchase
        builder.title(super.getContext().getString(R.string.no_active_pass_purchase_or_sign_in, layer.getName()));
        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == signInMenuId) {
                    signIn(layer, null, placemark);
                } else if (which != R.id.cancel) {
                    showPurchaseDialog(layer, placemark);
                }
            }
        });
        com.cocosw.bottomsheet.BottomSheet bottomSheet = builder.build();
        bottomSheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        // Shown only when the context is an Activity that is not finishing.
        if (super.getContext() instanceof Activity && !((Activity) super.getContext()).isFinishing()) {
            bottomSheet.show();
        }

        // allow multi-line subtitle
        TextView tvTitle = ButterKnife.findById(bottomSheet, R.id.bottom_sheet_title);
        if (tvTitle != null) {
            tvTitle.setSingleLine(false);
        }
    }

    /**
     * Opens the flow dialog for a user who just signed in from a placemark and hands it the loaded
     * user; nothing happens unless the context is a FragmentActivity that is not finishing.
     */
    private void showPlanList(EightDUser user, MapLayer layer, MapLayerPlacemark placemark) {
        if (super.getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) super.getContext();
            if (!activity.isFinishing()) {
                EightDFlowDialog dialog = new EightDFlowDialog();
                dialog.setMapLayer(layer);
                dialog.setPlacemark(placemark);
                dialog.show(activity.getSupportFragmentManager(), "plan_list");
                dialog.onUserLoaded(user);
            }
        }
    }

    /**
     * Adds one and saves it under the member-id key that loadAccount reads.
     */
    public void incrementUnlockCount() {
        unlockCount++;
        getPreferences().edit()
                .putInt("eightd_unlock_count" + memberId, unlockCount)
                .apply();
    }

    /**
     * Same flow dialog and tag as showPlanList, but opened straight on the unlock codes.
     */
    private void showUnlockPlanList(MapLayer layer, MapLayerPlacemark placemark) {
        if (super.getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) super.getContext();
            if (!activity.isFinishing()) {
                EightDFlowDialog dialog = new EightDFlowDialog();
                dialog.setMapLayer(layer);
                dialog.setPlacemark(placemark);
                dialog.show(activity.getSupportFragmentManager(), "plan_list");
                dialog.showUnlockCodes();
            }
        }
    }

    /**
     * Same flow dialog with no extra call, so it opens on its default view; both stats trackers
     * record the purchase attempt only when the dialog is shown.
     */
    private void showPurchaseDialog(MapLayer layer, MapLayerPlacemark placemark) {
        if (super.getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) super.getContext();
            if (!activity.isFinishing()) {
                EightDFlowDialog dialog = new EightDFlowDialog();
                dialog.setMapLayer(layer);
                dialog.setPlacemark(placemark);
                dialog.show(activity.getSupportFragmentManager(), "plan_list");

                StatsTracker.getInstance(super.getContext()).trackEvent(
                        R.string.sharing_services,
                        R.string.stats_service_purchase_access_pass,
                        layer.getName());
                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(super.getContext()).trackPlacemarkEvent(
                        layer, placemark, "purchase-plan-attempt", "" + getServiceName());
            }
        }
    }

    /**
     * Creates a new JSON client per request with caching off, carrying the stored cookies if any;
     * it reads cookies at creation time, so callers see whatever signIn or signUp set before this
     * call.
     */
    private BaseOnlineSource createSource() {
        BaseOnlineSource source = new BaseOnlineSource(super.getContext(), false);
        source.setContentType("application/json");
        source.setCacheEnabled(false);
        if (cookies != null) {
            source.setCookies(cookies);
        }
        return source;
    }

    /**
     * Formats a time relative to now with day resolution; times within two days use relative
     * wording and later ones switch to an absolute date, with abbreviated relative text.
     */
    public String formatRelativeDate(long date) {
        return DateUtils.getRelativeDateTimeString(
                super.getContext(),
                date,
                DateUtils.DAY_IN_MILLIS,
                2 * DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
        ).toString();
    }

    /**
     * Returns the "keyValues" object on HTTP 200; any other status, a missing object or an
     * exception gives null.
     */
    public static JSONObject fetchConfig(Context context, MapLayer layer) {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            ApiResponse response = source.get(ProxyUrls.getConfigUrl(layer));
            if (response.getStatusCode() == 200) {
                return response.getJsonObject().optJSONObject("keyValues");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the stored login and password. On 200 it saves the member id and the Set-Cookie header
     * on the shared instance first, so the fetchUser call right after sends the new session
     * cookie. Returns null on any other status or error.
     */
    public static EightDUser signIn(Context context, MapLayer layer) {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            // create POST message body
            JSONObject parameters = new JSONObject();
            parameters.put("login", getInstance(context).getUsername());
            parameters.put("password", getInstance(context).password);
            String messagePayload = parameters.toString();
            // send POST to server and get results
            ApiResponse response = source.post(ProxyUrls.getLoginUrl(layer), messagePayload);
            if (response.getStatusCode() == 200) {
                EightDUser user = new EightDUser(response.getJsonObject());
                getInstance(context).memberId = user.getId();
                getInstance(context).cookies = response.getHeader("Set-Cookie");
                // update any user info
                return fetchUser(context, layer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets the member record with the current cookies; null on a non-200 status, an empty body or
     * an exception.
     */
    public static EightDUser fetchUser(Context context, MapLayer layer) {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            ApiResponse response = source.get(ProxyUrls.getMemberUrl(layer));
            if (response.getStatusCode() == 200) {
                JSONObject accountData = response.getJsonObject();
                if (accountData != null) {
                    return new EightDUser(accountData);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the plan types on offer, with the user's current plan moved to the front and marked
     * current when signed in. Never returns null: on an error the list holds whatever was parsed
     * before it, often nothing.
     */
    public static List<com.calvalio.CTPM.model.pbsc.Plan> fetchPlans(final Context context, MapLayer layer) {
        BaseOnlineSource source = getInstance(context).createSource();

        List<com.calvalio.CTPM.model.pbsc.Plan> plans = new ArrayList<>();
        try {
            ApiResponse response = source.get(ProxyUrls.getSubscriptionTypesUrl(layer, getInstance(context).isSignedIn(layer)));
            // Any status below 300 is taken as success here, unlike the other calls that need
            // exactly 200; a missing "types" array throws in the loop and leaves the list empty.
            if (response.getStatusCode() < 300) {
                JSONArray array = response.getJsonObject().optJSONArray("types");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject subscription = array.optJSONObject(i);
                    if (subscription != null) {
                        // The list has the pbsc Plan type, so these objects are pbsc Plan
                        // instances too, which lets the cast below hold.
                        plans.add(new Plan(subscription));
                    }
                }
                // if signed in with a current plan, move it to the top
                if (getInstance(context).isSignedIn(layer)) {
                    Plan currentPlan = getInstance(context).plan;
                    if (currentPlan != null) {
                        // Finding the current plan depends on Plan equality against the parsed
                        // entries; no match leaves the order as the server sent it.
                        int index = plans.indexOf(currentPlan);
                        if (index != -1) {
                            Plan temp = (Plan) plans.remove(index);
                            temp.setCurrent(true);
                            plans.add(0, temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plans;
    }

    /**
     * Passes the input through RsaEncryption.encrypt with the URI made from the config's
     * "SECURITY.PUBLIC_KEY" value and returns its string form. Returns null when no instance or
     * config exists yet, when the key is missing (getString throws) or when encryption fails.
     */
    public static String signUrl(String url) {
        try {
            if (instance != null && instance.config != null) {
                String key = instance.config.getString("SECURITY.PUBLIC_KEY");
                if (key != null) {
                    URI keyUri = new URI(key);
                    return RsaEncryption.encrypt(keyUri, url).toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Null means the address passed (HTTP 200). A non-200 reply with a non-empty "violations"
     * array gives those errors; any other failure, including an exception, gives an empty
     * ApiErrors.
     */
    public static ApiErrors validateAddress(
            Context context, MapLayer layer, PBSCSignup signupForm, EightDAddress billingAddress)
    {
        BaseOnlineSource source = getInstance(context).createSource();

        try {
            // create message body
            String addTemplate = signupForm.toJsonWithAddresses(billingAddress, null).toString();

            // send to server and get results
            ApiResponse response = source.put(ProxyUrls.getMemberValidateAddUrl(layer), addTemplate);
            if (response.getStatusCode() != 200) {
                JSONArray array = response.getJsonObject().optJSONArray("violations");
                if (array != null && array.length() > 0) {
                    return new ApiErrors(array);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiErrors();
    }

    /**
     * Sends the card holder, the card number passed through signUrl, and the expiry for
     * validation; the return values mean the same as in validateAddress.
     */
    public static ApiErrors validatePayment(Context context, MapLayer layer, PBSCSignup signupForm) {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            // create message body
            JSONObject postObject = new JSONObject();
            postObject.put("holderName", signupForm.getCardName().getText().toString());
            // Spaces are stripped before the number is passed through signUrl, so "4111 1111" is
            // sent as "41111111".
            postObject.put("number", signUrl(signupForm.getCardNumber().getText().toString().replaceAll(" ", "")));
            // Expiry text is expected as month/two-digit year: "3/31" gives expirationMonth 3 and
            // expirationYear 2031. Text without a slash or with non-digits throws and ends in an
            // empty ApiErrors.
            String[] date = signupForm.getExpires().getText().toString().split("/");
            postObject.put("expirationMonth", Integer.parseInt(date[0]));
            postObject.put("expirationYear", Integer.parseInt(date[1]) + 2000);
            String postPayload = postObject.toString();

            // send to server and get results
            String serverAddr = ProxyUrls.getSignupValidateCreditCardUrl(layer);
            ApiResponse response = source.put(serverAddr, postPayload);
            if (response.getStatusCode() != 200) {
                JSONArray array = response.getJsonObject().optJSONArray("violations");
                if (array != null && array.length() > 0) {
                    return new ApiErrors(array);
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ApiErrors();
    }

    /**
     * Creates an account only when no session cookie or member id is held; otherwise it returns
     * null at once, the same value as a successful sign-up.
     */
    public static ApiErrors signUp(Context context,
                                      MapLayer layer,
                                      PBSCSignup signupForm,
                                      EightDAddress shippingAddress,
                                      EightDAddress billingAddress)
    {
        EightDSource instance = getInstance(context);
        BaseOnlineSource source = instance.createSource();
        if (NumberFormatUtils.isEmpty(instance.cookies) || NumberFormatUtils.isEmpty(instance.memberId)) {
            try {
                // create POST message body
                String postPayload = signupForm.toJsonWithAddresses(shippingAddress, billingAddress).toString();

                // send POST to server and get results
                String serverAddr = ProxyUrls.getSignupUrl(layer);
                ApiResponse response = source.post(serverAddr, postPayload);
                if (response.getStatusCode() == 200) {
                    JSONObject members = response.getJsonObject();
                    if (members != null) {
                        members = members.optJSONObject("members");
                    }
                    if (members != null) {
                        // assume that members0 is us
                        instance.memberId = members.optString("member0");
                        instance.needsFirstKey = true;
                        instance.username = signupForm.getUsername().getText().toString();
                        instance.password = signupForm.getPassword().getText().toString();
                        instance.cookies = response.getHeader("set-cookie");
                        // A null user persists the new credentials and clears any stored plan,
                        // leaving the member id just set in place.
                        instance.storeUser(null, layer);

                        StatsTracker.getInstance(context).trackEvent(
                                R.string.stats_sharing,
                                R.string.stats_service_signed_in,
                                layer.getName());
                        com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(
                                layer, null, "sign-up-success", instance.memberId);
                        return null;
                    }
                } else {
                    JSONArray array = response.getJsonObject().optJSONArray("violations");
                    if (array != null && array.length() > 0) {
                        return new ApiErrors(array);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Reached for a non-200 reply without violations, a 200 reply without a "members"
            // object, or an exception.
            return new ApiErrors();
        } else {
            // account already exists!
            return null;
        }
    }

    /**
     * Sends one subscription line for the plan and returns the fee summary with the resulting
     * plan. A 402 gives a fee sum carrying ApiErrors(402) and a null plan; every other failure
     * returns null.
     */
    public static Pair<PBSCFeeSum, Plan> purchasePlan(
            Context context,
            MapLayer layer,
            String memberId,
            Plan plan,
            PBSCGiftCode giftCode,
            String ccv,
            boolean signedIn,
            boolean giftFirstKey)
    {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            // create message body
            JSONObject subscriptionTemplate = new JSONObject();
            subscriptionTemplate.put("typeId", plan.getId());
            subscriptionTemplate.put("paymentStrategy", plan.getPaymentStrategy());
            // Asks for distribution mode "s" only when the caller wants the first key as a gift,
            // the plan offers it free and signedIn is false.
            if (giftFirstKey && plan.isFirstBikeKeyFree() && !signedIn) {
                subscriptionTemplate.put("firstBikeKeyDistributionMode", "s");
            }
            if (giftCode != null && giftCode.getRedemptionNo() != null) {
                subscriptionTemplate.put("giftCertificateRedemptionNumber", giftCode.getRedemptionNo());
            }
            JSONObject member = new JSONObject();
            member.put("subscription", subscriptionTemplate);
            JSONArray memberArray = new JSONArray();
            memberArray.put(member);
            JSONObject postObject = new JSONObject();
            postObject.put("lines", memberArray);
            postObject.put("endpoint", "mobile");
            // The member object was already added to the array, so adding keys to it here still
            // lands in the payload.
            if (signedIn) {
                // quote only
                member.put("externalId", "externalId");
            } else {
                // quote or subscription
                member.put("memberId", memberId);
                postObject.put("creditCardSecurityCode", signUrl(ccv));
            }
            String postPayload = postObject.toString();

            // send to server and get results
            ApiResponse response;
            // signedIn also picks the HTTP method: PUT to one URL variant, otherwise POST to the
            // other.
            if (signedIn) {
                String serverAddr = ProxyUrls.getQuotationOrSubscriptionUrl(layer, true);
                response = source.put(serverAddr, postPayload);
            } else {
                String serverAddr = ProxyUrls.getQuotationOrSubscriptionUrl(layer, false);
                response = source.post(serverAddr, postPayload);
            }
            if (response.getStatusCode() == 200) {
                JSONObject billingSummary = response.getJsonObject();
                PBSCFeeSum fees = PBSCFeeSum.parse(billingSummary);

                // retrieve subscription data
                JSONArray lines = billingSummary.optJSONArray("lines");
                // Only the first line's "subscription" is read; a 200 reply without it returns
                // null, and a null first line throws and also ends in null.
                if (lines != null && lines.length() > 0) {
                    JSONObject push = lines.optJSONObject(0);
                    JSONObject subscription = push.optJSONObject("subscription");
                    if (subscription != null) {
                        // successful purchase
                        plan = new Plan(subscription);
                        if (!signedIn) {
                            // The stats event uses the shared instance's member id, not the
                            // memberId argument.
                            com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(
                                    layer,
                                    null,
                                    "purchase-plan-successful",
                                    instance.memberId,
                                    buildPurchaseStats(plan));
                        }
                        return new Pair<>(fees, plan);
                    }
                }
            } else if (response.getStatusCode() == 402) {
                return new Pair<>(new PBSCFeeSum(new ApiErrors(402)), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Requests one bike for the current plan at the placemark's station id. It never returns null:
     * any failure, including having no plan (plan.getId() throws), gives an empty UnlockCodes.
     */
    public static UnlockCodes fetchUnlockCode(Context context, MapLayer layer, MapLayerPlacemark placemark) {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            // gather information about current 8D account
            Plan plan = getInstance(context).getPlan();
            String memberId = getInstance(context).getServiceName();

            // create POST message body
            JSONObject sub = new JSONObject();
            sub.put("id", plan.getId());
            sub.put("numberOfBikes", 1);
            JSONArray subscriptions = new JSONArray();
            subscriptions.put(sub);
            JSONObject unlockRequest = new JSONObject();
            unlockRequest.put("subscriptions", subscriptions);
            unlockRequest.put("stationId", placemark.getId());
            String messagePayload = unlockRequest.toString();

            // send POST to server and get results
            ApiResponse response = source.post(ProxyUrls.getRentUrl(layer), messagePayload);
            if (response.getStatusCode() == 200) {
                StatsTracker.getInstance(context).trackEvent(
                        R.string.stats_sharing,
                        R.string.stats_service_got_unlock_code,
                        layer.getName());
                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(
                        layer, placemark, "unlock-code-successful", memberId);
                return new UnlockCodes(response.getJsonObject());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new UnlockCodes();
    }

    /**
     * Returns the shipping or billing country list from a top-level JSON array; null on a non-200
     * status, a non-array body or an error. Entries that are not objects are still passed to
     * EightDCountry as null.
     */
    public static List<EightDCountry> fetchCountryList(Context context, MapLayer layer, boolean isShipping) {
        BaseOnlineSource source = getInstance(context).createSource();
        try {
            ApiResponse response = source.get(ProxyUrls.getCountryShippingOrBillingUrl(layer, isShipping));
            if (response.getStatusCode() == 200) {
                JSONArray result = response.getJsonArray();
                if (result != null) {
                    List<EightDCountry> countries = new ArrayList<>(result.length());
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject country = result.optJSONObject(i);
                        countries.add(new EightDCountry(country));
                    }
                    return countries;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This and the next getter give -1 when no config is loaded or the key is absent.
     */
    public int getMinimumAgeWithoutRestrictions() {
        return config != null ? config.optInt("ACCOUNT.MINIMUM_AGE_WITHOUT_RESTRICTIONS", -1) : -1;
    }

    public int getMinimumAge() {
        return config != null ? config.optInt("ACCOUNT.MINIMUM_AGE", -1) : -1;
    }

    /**
     * Defaults to "COMPLETE" when no config is loaded or the key is missing.
     */
    public String getBillingAddressInput() {
        return config != null ? config.optString("ACCOUNT.BILLING_ADDRESS_INPUT", "COMPLETE") : "COMPLETE";
    }

    /**
     * Builds {"purchase": {item_name, item_count, total_amount}} from the plan for the stats
     * event; if a put throws, the payload is returned without the "purchase" entry.
     */
    private static JSONObject buildPurchaseStats(Plan plan) {
        JSONObject payload = new JSONObject();
        JSONObject purchase = new JSONObject();
        try {
            purchase.put("item_name", plan.getName());
            purchase.put("item_count", plan.getMaxBikes());
            purchase.put("total_amount", plan.getAmount());
            payload.put("purchase", purchase);
        } catch (JSONException e) {
            // ignore
        }
        return payload;
    }
}
