/*
 * Links a bike-sharing map layer to a remote member service. It picks which placemark actions it
 * handles, builds bottom-sheet menus for them, and routes each menu choice to sign-in, plan
 * purchase or unlock-code dialogs. One shared instance holds the signed-in member's credentials
 * and current plan. That state is loaded from preferences per layer id and written back whenever a
 * user or plan is fetched. The static network helpers each build a fresh uncached source from
 * those stored credentials. They report failure as null, empty or error values instead of
 * throwing. Unlock-code expiry is moved onto the device clock using a server-time offset fetched
 * just before the codes.
 */
package com.calvalio.CTPM.data.pbsc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.text.format.DateUtils;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.ApiResponse;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.dialog.checkout.PbscFlowDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.pbsc.PBSCError;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.PBSCGiftCode;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;
import com.calvalio.CTPM.model.pbsc.PBSCUser;
import com.calvalio.CTPM.model.pbsc.PBSCUserResult;
import com.calvalio.CTPM.model.pbsc.Plan;
import com.calvalio.CTPM.util.StatsTracker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PbscAccessService extends SharingLayer {

    /**
     * Created on the first getInstance call and shared by every caller, including the static
     * network helpers, which reach the credential fields through it.
     */
    private static PbscAccessService instance;

    /**
     * Server clock minus device clock, in milliseconds, rewritten on every fetchUnlockCodes call;
     * for example, server 12:00:05 against device 12:00:00 gives 5000.
     */
    public static long serverTimeOffset = 0;
    public static long lastSyncTime = 0;

    /**
     * The layer whose credentials are loaded in memory; -1 means none yet, so the first
     * hasUsername call always reads preferences.
     */
    private int layerId = -1;
    /**
     * -1 when signed out or nothing is stored; otherwise getServiceName returns it as the member
     * id used in request URLs.
     */
    private int memberId;
    private int menuId;
    /**
     * Defaults to 1 when no plan is stored, and is sent as the number of unlock codes to request.
     */
    private int maxBikes;
    /**
     * Persisted under a key built from the member id rather than the layer id, so it follows the
     * member across layers.
     */
    private int unlockCount;
    private String planName;
    /**
     * Plan end time in epoch milliseconds; -1 means no plan is known.
     */
    private long planExpireTime;
    private Plan currentPlan;

    private String username;
    /**
     * Replaced from preferences by loadCredentials, set by the sign-in dialog and setPassword, and
     * cleared to null by signOut.
     */
    private String password = "password";

    /**
     * A context is adopted only when it is a FragmentActivity, so a plain or application context
     * leaves the last activity in place for the dialogs and the TransitActivity casts that follow.
     */
    public static PbscAccessService getInstance(Context context) {
        if (instance == null) {
            instance = new PbscAccessService(context);
        }
        if (context instanceof FragmentActivity) {
            instance.setContext(context);
        }
        return instance;
    }

    private PbscAccessService(Context context) {
        super(context, "pbsc");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getMaxBikes() {
        return maxBikes;
    }

    public int getUnlockCount() {
        return unlockCount;
    }

    public void setMenuId(int menuId) {
        this.menuId = menuId;
    }

    public Plan getCurrentPlan() {
        return currentPlan;
    }

    public void setCurrentPlan(Plan plan) {
        this.currentPlan = plan;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public boolean acceptsPlacemark(final MapLayer layer, MapLayerPlacemark placemark) {
        TransitActivity activity = (TransitActivity) getContext();
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (action.isValid(activity, activity.getUserLocation(), placemark.getPosition(), this, layer)) {
                return !layer.isCached();
            }
        }
        return false;
    }

    @Override
    public void showLayer(final MapLayer layer) {
        new AsyncTask<Void, Void, PBSCUser>() {
            @Override
            protected PBSCUser doInBackground(Void... params) {
                return isSignedIn(layer) ? PbscAccessService.fetchUser(getContext(), layer) : null;
            }

            @Override
            protected void onPostExecute(PBSCUser user) {
                notifyListeners(user);
            }

            protected void notifyListeners(PBSCUser user) {
                for (PlacemarkActionHandler.ActionListener l : getListeners()) {
                    l.onPlacemarksLoaded(layer, isSignedIn(layer));
                }
            }
        }.execute();
    }

    @Override
    public void showActionSheet(final Activity activity, final MapLayer layer, final MapLayerPlacemark placemark, final Marker callback) {
        BottomSheet.Builder bottomSheet = new BottomSheet.Builder(activity);
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (canHandleLocally(action, (TransitActivity) activity, placemark, layer)) {
                action.setMenuId(generateViewId());
                bottomSheet.sheet(action.getMenuId(), action.getTitle());

                // Once unlocked, the purchase prompt is skipped. Only an unlock action with
                // arguments sets the title, showing the plan name and a relative expiry.
                if (isUnlocked(layer)) {
                    if ("-pbsc-unlock".equalsIgnoreCase(action.getId()) && action.getArgs().size() > 0) {
                        String expireDate = formatRelativeTime(planExpireTime);
                        String message = getContext().getString(R.string.current_pass_name, planName) + "\n" + getContext().getString(R.string.expires_date, expireDate);
                        bottomSheet.title(message);
                    }
                    continue;
                }

                // Purchase text depends on sign-in: signed-out users are also told they can sign
                // in, and the layer name is filled into that string.
                if ("-pbsc-purchase".equalsIgnoreCase(action.getId())) {
                    String subtitle = !isSignedIn(layer) ? super.getContext().getString(R.string.no_active_pass_purchase_or_sign_in, layer.getName()) : super.getContext().getString(R.string.no_active_pass_purchase);
                    bottomSheet.title(subtitle);
                }
            }
        }
        bottomSheet.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                dispatchMenuAction(which, layer, placemark, callback);
            }
        });

        BottomSheet sheet = bottomSheet.build();
        // The cancel row is added after build with id R.id.cancel. dispatchMenuAction finds no
        // action with that id, so tapping it does nothing.
        sheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        // Showing is skipped for a missing or finishing activity, but the title lookup and stats
        // event below still run.
        if (activity != null && !activity.isFinishing()) {
            sheet.show();
        }
        TextView title = ButterKnife.findById(sheet, R.id.bottom_sheet_title);
        // The unlock title holds a newline between plan name and expiry, so single-line mode is
        // switched off to show both.
        if (title != null) title.setSingleLine(false);
        StatsTracker.getInstance(activity).trackEvent(R.string.stats_sharing, R.string.stats_service_show_action_sheet, layer.getName());
    }

    @Override
    public boolean canHandleLocally(MapLayerAction action, TransitActivity activity, MapLayerPlacemark placemark, MapLayer layer) {
        LatLng position = placemark != null ? placemark.getPosition() : null;
        if (action.isValid(activity, activity.getUserLocation(), position, this, layer)) {
            if ("-pbsc-unlock".equalsIgnoreCase(action.getId())) {
                return isUnlocked(layer);
            }
            if ("-pbsc-purchase".equalsIgnoreCase(action.getId())) {
                return !isUnlocked(layer);
            }
            if ("-pbsc-purchase-or-sign-in".equalsIgnoreCase(action.getId())) {
                return !isUnlocked(layer);
            }
        }
        return super.canHandleLocally(action, activity, placemark, layer);
    }

    @Override
    public String getServiceName() {
        // Decimal form of memberId, so a signed-out state yields "-1".
        return memberId + "";
    }

    public Date getPlanExpireDate() {
        // Null when no plan expiry is stored.
        return planExpireTime != -1 ? new Date(planExpireTime) : null;
    }

    @Override
    public boolean hasUsername(int layerId) {
        if (this.layerId != layerId) {
            loadCredentials(layerId);
        }
        return username != null && password != null && memberId != -1;
    }

    private void loadCredentials(int layerId) {
        this.layerId = layerId;
        // Every per-layer key gets this suffix; layer 7, for example, reads "pbsc_username_7".
        String prefix = "_" + layerId;
        memberId = getPreferences().getInt("pbsc_member_id" + prefix, -1);
        username = getPreferences().getString("pbsc_username" + prefix, null);
        password = getPreferences().getString("pbsc_password" + prefix, null);
        planName = getPreferences().getString("pbsc_plan_name" + prefix, null);
        planExpireTime = getPreferences().getLong("pbsc_plan_expire" + prefix, -1);
        maxBikes = getPreferences().getInt("pbsc_plan_max_bikes" + prefix, 1);
        // Must run after memberId is assigned, because the key uses it with no underscore; member
        // 42 reads "pbsc_unlock_count42", and a missing member reads "pbsc_unlock_count-1".
        unlockCount = getPreferences().getInt("pbsc_unlock_count" + memberId, 0);
    }

    public boolean isPlanActive() {
        // An expiry already in the past, or the -1 used for no plan, both count as inactive.
        return planExpireTime > System.currentTimeMillis() && planExpireTime != -1;
    }

    public boolean isUnlocked(MapLayer layer) {
        return isSignedIn(layer) && isPlanActive();
    }

    @Override
    public void signIn(final MapLayer layer, LatLng position, final MapLayerPlacemark placemark) {
        showLoginDialog(new SharingServiceLoginDialog.LoginListener() {
            @Override
            public void onSignIn(final DialogInterface dialog, String emailAddress, String password) {

                // The fields are set before the fetch because createOnlineSource reads them to
                // authenticate the request.
                username = emailAddress;
                PbscAccessService.this.password = password;

                new AsyncTask<Void, Void, PBSCUser>() {
                    @Override
                    protected PBSCUser doInBackground(Void... params) {
                        return loadUser(params);
                    }

                    @Override
                    protected void onPostExecute(PBSCUser user) {
                        onUserLoaded(user);
                    }

                    protected PBSCUser loadUser(Void... params) {
                        return fetchUser(getContext(), layer);
                    }

                    protected void onUserLoaded(PBSCUser user) {
                        // On success the dialog is dismissed either way. The plan list opens only
                        // when a placemark was given, and listeners get SUCCESS or ERROR according
                        // to isSignedIn.
                        if (user != null) {
                            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_signed_in, layer.getName());
                            com.calvalio.CTPM.model.stats.StatsTracker.getInstance(getContext()).trackPlacemarkEvent(layer, null, "sign-in-successful", user.getId() + "");
                            if (placemark != null) {
                                dialog.dismiss();
                                showPlanList(user, layer, placemark);
                            } else {
                                dialog.dismiss();
                            }
                            for (PlacemarkActionHandler.ActionListener l : getListeners()) {
                                l.onActionResult(layer, null, isSignedIn(layer) ? CarActionablePlacemarkService.CarActionStatus.SUCCESS : CarActionablePlacemarkService.CarActionStatus.ERROR);
                            }
                        } else if (dialog instanceof SharingServiceLoginDialog) {
                            signOut(layer);
                            ((SharingServiceLoginDialog) dialog).showInvalidCredentials();
                        }
                    }
                }.execute();
            }
        }, layer);
    }

    /**
     * Opens the flow dialog already holding the loaded user. It does nothing unless the context is
     * a FragmentActivity that is not finishing.
     */
    public void showPlanList(PBSCUser user, MapLayer layer, MapLayerPlacemark placemark) {
        if (super.getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) super.getContext();
            if (!activity.isFinishing()) {
                PbscFlowDialog dialog = new PbscFlowDialog();
                dialog.setMapLayer(layer);
                dialog.setPlacemark(placemark);
                dialog.show(activity.getSupportFragmentManager(), "plan_list");
                dialog.onUserLoaded(user);
            }
        }
    }

    /**
     * Updates memory and the preference key built from the current memberId, so it should be
     * called while a member is loaded.
     */
    public void incrementUnlockCount() {
        unlockCount++;
        getPreferences().edit().putInt("pbsc_unlock_count" + memberId, unlockCount).apply();
    }

    @Override
    public void signOut(MapLayer layer) {
        super.signOut(layer);
        String prefix = "_" + layer.getId();
        getPreferences().edit()
                .remove("pbsc_member_id" + prefix)
                .remove("pbsc_username" + prefix)
                .remove("pbsc_password" + prefix)
                .remove("pbsc_plan_name" + prefix)
                .remove("pbsc_plan_max_bikes" + prefix)
                .remove("pbsc_plan_expire" + prefix)
                .apply();
        password = null;
        username = null;
        memberId = -1;
        planExpireTime = -1;
        // An empty name here, where loadCredentials would give null when nothing is stored.
        planName = "";
        unlockCount = 0;
    }

    /**
     * Stores whatever username and password the fields hold at call time, so callers must set them
     * first, as the sign-in dialog and signUpAndPurchase do. A user without a plan leaves the
     * earlier plan fields untouched.
     */
    private void saveUser(PBSCUser user, MapLayer layer) {
        memberId = user.getId();
        String prefix = "_" + layer.getId();
        getPreferences().edit()
                .putInt("pbsc_member_id" + prefix, memberId)
                .putString("pbsc_username" + prefix, username)
                .putString("pbsc_password" + prefix, password)
                .putInt("pbsc_unlock_count" + memberId, unlockCount)
                .apply();
        if (user.getPlan() != null) {
            savePlan(user.getPlan(), layer);
        }
    }

    /**
     * Needs a plan with a non-null end time; the in-memory fields change before the asynchronous
     * preference write.
     */
    private void savePlan(Plan plan, MapLayer layer) {
        planName = plan.getName();
        planExpireTime = plan.getEndTime().getTime();
        maxBikes = plan.getMaxBikes();
        String prefix = "_" + layer.getId();
        getPreferences().edit()
                .putString("pbsc_plan_name" + prefix, planName)
                .putLong("pbsc_plan_expire" + prefix, planExpireTime)
                .putInt("pbsc_plan_max_bikes" + prefix, maxBikes)
                .apply();
    }

    // Model actions are searched first; cell actions only when no model action matches.
    private void dispatchMenuAction(int id, MapLayer layer, MapLayerPlacemark placemark, Marker callback) {
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (id == action.getMenuId()) {
                performAction(action, layer, placemark, callback);
                return;
            }
        }
        for (MapLayerAction action : placemark.getCellInfo().getActions()) {
            if (id == action.getMenuId()) {
                performAction(action, layer, placemark, callback);
                break;
            }
        }
    }

    @Override
    public void performAction(MapLayerAction action, MapLayer layer, MapLayerPlacemark placemark, Marker callback) {
        if ("-pbsc-unlock".equalsIgnoreCase(action.getId())) {
            showUnlockPlanList(layer, placemark);
        } else if ("-pbsc-purchase".equalsIgnoreCase(action.getId())) {
            showPurchasePlanList(layer, placemark);
        } else if ("-pbsc-purchase-or-sign-in".equals(action.getId())) {
            showPurchaseOrSignInSheet(layer, placemark, callback);
        } else {
            super.performAction(action, layer, placemark, callback);
        }
    }

    /**
     * Requires the context to be an Activity for the builder. The purchase row's id is not kept,
     * so any choice other than sign-in or cancel opens the purchase list.
     */
    private void showPurchaseOrSignInSheet(final MapLayer layer, final MapLayerPlacemark placemark, final Marker callback) {
        BottomSheet.Builder bottomSheet = new BottomSheet.Builder((Activity) super.getContext());
        final int signInMenuId = generateViewId();
        bottomSheet.sheet(generateViewId(), R.string.purchase_access_pass);
        bottomSheet.sheet(signInMenuId, R.string.sign_in);
        bottomSheet.title(super.getContext().getString(R.string.no_active_pass_purchase_or_sign_in, layer.getName()));
        bottomSheet.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if (which == signInMenuId) {
                    // Passing the placemark makes a successful sign-in continue straight into the
                    // plan list.
                    signIn(layer, null, placemark);
                } else if (which != R.id.cancel) {
                    showPurchasePlanList(layer, placemark);
                }
            }
        });
        BottomSheet sheet = bottomSheet.build();
        sheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        if (super.getContext() instanceof Activity && !((Activity) super.getContext()).isFinishing()) {
            sheet.show();
        }
        TextView title = ButterKnife.findById(sheet, R.id.bottom_sheet_title);
        if (title != null) title.setSingleLine(false);
    }

    /**
     * Opens the same flow dialog as purchase, but moves it straight to the unlock-code screen.
     */
    private void showUnlockPlanList(MapLayer layer, MapLayerPlacemark placemark) {
        if (super.getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) super.getContext();
            if (!activity.isFinishing()) {
                PbscFlowDialog dialog = new PbscFlowDialog();
                dialog.setMapLayer(layer);
                dialog.setPlacemark(placemark);
                dialog.show(activity.getSupportFragmentManager(), "plan_list");
                dialog.showUnlockCodes();
            }
        }
    }

    /**
     * Besides opening the dialog, this logs a purchase attempt carrying the current member id
     * string.
     */
    private void showPurchasePlanList(MapLayer layer, MapLayerPlacemark placemark) {
        if (super.getContext() instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) super.getContext();
            if (!activity.isFinishing()) {
                PbscFlowDialog dialog = new PbscFlowDialog();
                dialog.setMapLayer(layer);
                dialog.setPlacemark(placemark);
                dialog.show(activity.getSupportFragmentManager(), "plan_list");
                StatsTracker.getInstance(super.getContext()).trackEvent(R.string.sharing_services, R.string.stats_service_purchase_access_pass, layer.getName());
                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(super.getContext()).trackPlacemarkEvent(layer, placemark, "purchase-plan-attempt", getServiceName() + "");
            }
        }
    }

    /**
     * A new source per call with caching off, so every request hits the network. Credentials are
     * attached only when both username and password are set.
     */
    private BaseOnlineSource createOnlineSource() {
        BaseOnlineSource src = new BaseOnlineSource(super.getContext(), false);
        src.setCacheEnabled(false);
        if (getUsername() != null && password != null) src.setCredentials(getUsername(), password);
        return src;
    }

    /**
     * Only status 200 counts as success, and then the user and any plan are stored on the shared
     * instance. Any other status or any exception returns null.
     */
    public static PBSCUser fetchUser(Context context, MapLayer layer) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        try {
            String url = PbscUrls.authenticationUrl(layer);
            ApiResponse response = src.get(url);
            if (response.getStatusCode() == 200) {
                PBSCUser user = new PBSCUser(response.getJsonObject());
                getInstance(context).saveUser(user, layer);
                return user;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Posts the basic sign-up JSON for validation. Null means either status 200 or an exception,
     * so callers cannot tell those apart; any other status returns the parsed error.
     */
    public static PBSCError signUp(Context context, PBSCSignup signup, MapLayer layer) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        src.setContentType("application/json");
        try {
            String json = signup.toBasicJson().toString();
            String url = PbscUrls.validateMemberUrl(layer);
            ApiResponse response = src.post(url, json);
            if (response.getStatusCode() != 200) {
                JSONObject errorJson = response.getJsonObject();
                return new PBSCError(errorJson, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the current plan when the sign-up has none. On 200 or 201 the form credentials are set
     * before saveUser, because saveUser persists the fields. Other statuses fill result.error, and
     * only an exception returns null.
     */
    public static PBSCUserResult signUpAndPurchase(Context context, MapLayer layer, PBSCSignup signup, PBSCGiftCode certificate) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        src.setContentType("application/json");
        try {
            if (signup.getPlan() == null) signup.setPlan(getInstance(context).getCurrentPlan());
            JSONObject json = signup.toFullJson();
            if (certificate != null) json.put("giftRedemptionNo", certificate.getRedemptionNo());
            String url = PbscUrls.signupUrl(layer);
            ApiResponse response = src.post(url, json.toString());
            PBSCUserResult result = new PBSCUserResult();
            if (response.getStatusCode() == 200 || response.getStatusCode() == 201) {
                PBSCUser user = new PBSCUser(response.getJsonObject());
                getInstance(context).setUsername(signup.getUsername().getText().toString());
                getInstance(context).setPassword(signup.getPassword().getText().toString());
                getInstance(context).saveUser(user, layer);
                result.user = user;

                // Purchase stats use the plan returned with the new user, not the plan that was
                // sent.
                JSONObject purchaseJson = buildPurchaseStats(user.getPlan());
                StatsTracker.getInstance(context).trackEvent(R.string.stats_sharing, R.string.stats_service_signed_in, layer.getName());
                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(layer, null, "sign-up-success", user.getId() + "");
                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(layer, null, "purchase-plan-successful", user.getId() + "", purchaseJson);
            } else {
                JSONObject errorJson = response.getJsonObject();
                result.error = new PBSCError(errorJson, context);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Any status below 300 is parsed as an array of plans, and entries that are not objects are
     * skipped. Failure gives an empty list, never null.
     */
    public static List<Plan> fetchPlans(Context context, MapLayer layer, MapLayerPlacemark placemark) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        List<Plan> result = new ArrayList<>();
        try {
            String url = PbscUrls.plansUrl(layer, placemark.getId());
            ApiResponse response = src.get(url);
            if (response.getStatusCode() < 300) {
                JSONArray array = response.getJsonArray();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject planJson = array.optJSONObject(i);
                    if (planJson != null) {
                        result.add(new Plan(planJson));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "" on failure, and optString also yields "" when the response has no fullText.
     */
    public static String fetchPlanText(Context context, Plan plan, MapLayer layer) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        String result = "";
        try {
            String url = PbscUrls.planAgreementUrl(plan.getId(), layer);
            ApiResponse response = src.get(url);
            if (response.getStatusCode() < 300) {
                JSONObject array = response.getJsonObject();
                return array.optString("fullText");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns (null, plan) when the response holds a plan, and (errorMessage, null) on an error
     * status. A successful response without a plan, or an exception, returns null.
     */
    public static Pair<String, Plan> purchaseBikes(Context context, MapLayer layer, Plan plan, int bikeCount, PBSCGiftCode giftCode) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        src.setContentType("application/json");
        try {
            JSONObject json = new JSONObject();
            json.put("planId", plan.getId());
            json.put("agreementId", plan.getAgreementId());
            json.put("nbBikes", bikeCount);
            if (giftCode != null) {
                json.put("giftRedemptionNo", giftCode.getRedemptionNo());
            }
            // dropoffUrl holds the member id string from getServiceName, which is used both in the
            // URL and as the stats label.
            String dropoffUrl = getInstance(context).getServiceName();
            String url = PbscUrls.memberPlanUrl(dropoffUrl, layer);
            ApiResponse response = src.post(url, json.toString());
            JSONObject returnObject = response.getJsonObject();
            if (response.getStatusCode() < 300) {
                JSONObject planJson = returnObject.optJSONObject("plan");
                if (planJson != null) {
                    Plan parameters = new Plan(planJson);
                    getInstance(context).savePlan(parameters, layer);

                    // Stats describe the plan that was requested, while the stored plan is the one
                    // parsed from the response.
                    JSONObject purchaseJson = buildPurchaseStats(plan);
                    com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(layer, null, "purchase-plan-successful", dropoffUrl + "", purchaseJson);
                    return new Pair<>(null, parameters);
                }
            } else {
                return new Pair<>(returnObject.optString("errorMessage"), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Exactly one side is set after a completed request; both are null when an exception was
     * thrown.
     */
    public static Pair<PBSCGiftCode, PBSCError> redeemGiftCode(Context context, MapLayer layer, String giftCode) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        PBSCGiftCode resultSource = null;
        PBSCError resultErr = null;
        try {
            String url = PbscUrls.giftCertificateUrl(giftCode, layer);
            ApiResponse response = src.get(url);
            if (response.getStatusCode() < 300) {
                resultSource = new PBSCGiftCode(response.getJsonObject());
            } else {
                JSONObject returnObject = response.getJsonObject();
                resultErr = new PBSCError(returnObject, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(resultSource, resultErr);
    }

    /**
     * Gets a fee quote for the plan, bike count and optional gift code, with the result or error
     * paired the same way as redeemGiftCode.
     */
    public static Pair<PBSCFeeSum, PBSCError> reserveBikes(Context context, MapLayer layer, Plan plan, int bikeCount, String giftCode) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        PBSCFeeSum resultSource = null;
        PBSCError resultErr = null;
        try {
            String url = PbscUrls.feeSumUrl(plan.getId(), bikeCount, giftCode, layer);
            ApiResponse response = src.get(url);
            if (response.getStatusCode() < 300) {
                resultSource = new PBSCFeeSum(response.getJsonObject());
            } else {
                JSONObject returnObject = response.getJsonObject();
                resultErr = new PBSCError(returnObject, context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new Pair<>(resultSource, resultErr);
    }

    /**
     * The server offset is refreshed first so expiry can be converted to device time. maxBikes
     * codes are requested for the station. On an error status the error message is put in the code
     * list with a null date, and a non-numeric station id or other exception returns null.
     */
    public static Pair<List<String>, Date> fetchUnlockCodes(Context context, MapLayer layer, MapLayerPlacemark placemark) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        Pair<List<String>, Date> result = null;
        src.setContentType("application/json");
        try {
            serverTimeOffset = fetchServerTimeOffset(context, layer);
            JSONObject json = new JSONObject();
            json.put("stationId", Integer.parseInt(placemark.getId()));
            json.put("count", getInstance(context).maxBikes);
            String memberId = getInstance(context).getServiceName();
            String url = PbscUrls.rideCodesUrl(memberId, layer);
            ApiResponse response = src.post(url, json.toString());
            JSONObject returnObject = response.getJsonObject();

            List<String> codes = new ArrayList<>();
            Date expireDate = null;
            if (response.getStatusCode() < 300) {
                JSONArray jsonArray = returnObject.optJSONArray("codes");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonCode = jsonArray.optJSONObject(i);
                    codes.add(jsonCode.optString("code"));
                    if (expireDate == null) {
                        String expireString = jsonCode.optString("expiresAt", null);
                        if (expireString != null) {
                            try {
                                // Fractional seconds are cut so the pattern below can parse the
                                // text; "12:30:45.123" becomes "12:30:45".
                                int dotIndex = expireString.indexOf(".");
                                if (dotIndex != -1) {
                                    expireString = expireString.substring(0, dotIndex);
                                }
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                                // With an offset of 5000, a server expiry of 12:30:45 becomes
                                // 12:30:40 on the device clock.
                                Date pbscServerTime = format.parse(expireString);
                                // shift the server's expiry time onto the local clock
                                expireDate = new Date(pbscServerTime.getTime() - serverTimeOffset);
                                // Stats fire once, only for the first code whose expiry parses,
                                // because expireDate then stops being null.
                                StatsTracker.getInstance(context).trackEvent(R.string.stats_sharing, R.string.stats_service_got_unlock_code, layer.getName());
                                com.calvalio.CTPM.model.stats.StatsTracker.getInstance(context).trackPlacemarkEvent(layer, placemark, "unlock-code-successful", memberId + "");
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } else {
                PBSCError error = new PBSCError(returnObject, context);
                codes.add(error.getErrorMessage());
            }
            result = new Pair<>(codes, expireDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 on any failure, which leaves unlock expiry at raw server time. The measured value
     * also includes the request's travel time.
     */
    public static long fetchServerTimeOffset(Context context, MapLayer layer) {
        BaseOnlineSource src = getInstance(context).createOnlineSource();
        long result = 0;
        src.setContentType("application/json");
        try {
            String url = PbscUrls.serverTimeUrl(layer);
            ApiResponse response = src.get(url);
            JSONObject returnObject = response.getJsonObject();
            if (response.getStatusCode() < 300) {
                String dateText = returnObject.optString("serverTime", null);
                if (dateText != null) {
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    format.setTimeZone(TimeZone.getTimeZone("UTC"));
                    // The server time is read as UTC; a server reading of 12:00:05 against a
                    // device time of 12:00:00 gives 5000.
                    result = format.parse(dateText).getTime() - new Date().getTime();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses day resolution; times more than two days away are shown as a date rather than relative
     * text.
     */
    public String formatRelativeTime(long expire) {
        return DateUtils.getRelativeDateTimeString(super.getContext(), expire, DateUtils.DAY_IN_MILLIS, 2 * DateUtils.DAY_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Wraps name, bike count and amount under a "purchase" key. A JSON error is swallowed, leaving
     * a partial or empty object.
     */
    private static JSONObject buildPurchaseStats(Plan plan) {
        JSONObject json = new JSONObject();

        JSONObject purchaseJson = new JSONObject();
        try {
            purchaseJson.put("item_name", plan.getName());
            purchaseJson.put("item_count", plan.getMaxBikes());
            purchaseJson.put("total_amount", plan.getAmount());
            json.put("purchase", purchaseJson);
        } catch (JSONException e) { }
        return json;
    }

}
