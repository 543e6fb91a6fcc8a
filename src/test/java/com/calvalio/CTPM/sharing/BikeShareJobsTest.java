package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.dialog.checkout.PbscFlowDialog;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerCondition;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.pbsc.Plan;

import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import javax.crypto.Cipher;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowToast;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Bike-share jobs: signing in to a PBSC system, buying a pass, getting unlock codes, and the
 * same for an 8D system, each against a local server standing in for the service's API.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeShareJobsTest {
    private SharingTestSupport server;
    private TransitActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new SharingTestSupport();
        resetSingletons(PbscAccessService.class, com.calvalio.CTPM.data.crypto.EightDSource.class);
        activity = startActivity(STATION_LAT, STATION_LNG);
        server.pointEndpointsHere();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static final String USER = "{\"id\":77,\"firstName\":\"Ada\",\"lastName\":\"Rider\","
            + "\"plan\":{\"planId\":5,\"planName\":\"Monthly\",\"endTime\":\"2099-01-01 00:00:00\",\"maxBikes\":2}}";

    /** Job 85: "sign in" on a station, wrong then right credentials, then the welcome screen. */
    @Test
    public void pbscSignInChecksCredentialsThenWelcomes() throws Exception {
        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "sign-in");
        MapLayer layer = layer(9085, "pbsc", station);
        String good = "Basic " + Base64.encodeToString("ada@example.org:secret".getBytes("UTF-8"), Base64.NO_WRAP);
        server.on("GET /staging/proxies/pbsc/9085/authenticate",
                r -> good.equals(r.header("Authorization")) ? new Answer(200, USER) : new Answer(401, "{\"errorMessage\":\"no\"}"));

        PbscAccessService service = PbscAccessService.getInstance(activity);
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());

        signIn(login, "ada@example.org", "wrong");
        TextView message = (TextView) login.findViewById(R.id.login_message);
        assertTrue(waitFor(() -> activity.getString(R.string.invalid_username_password).equals(message.getText().toString())));
        assertTrue(login.isShowing());
        assertFalse(service.isSignedIn(layer));

        signIn(login, "  ada@example.org ", "secret");
        assertTrue(waitFor(() -> !login.isShowing()));
        assertTrue(service.isSignedIn(layer));
        SharedPreferences prefs = activity.getSharedPreferences("Transit", 0);
        assertEquals(77, prefs.getInt("pbsc_member_id_9085", -1));
        assertEquals("ada@example.org", prefs.getString("pbsc_username_9085", null));
        assertTrue(service.isUnlocked(layer));

        PbscFlowDialog flow = flow();
        assertNotNull(flow);
        assertTrue(waitFor(() -> flow.getDialog() != null
                && flow.getDialog().findViewById(R.id.plan_confirmation).getVisibility() == View.VISIBLE));
        TextView title = (TextView) flow.getDialog().findViewById(R.id.plan_confirmation).findViewById(R.id.confirmation_title);
        assertEquals("Welcome, Ada Rider!", title.getText().toString());
    }

    /**
     * Job 86: a signed-out rider buys a pass at a station: plans of the station, a taken user
     * name, then details, card, agreement, price and the sign-up purchase.
     */
    @Test
    public void pbscBuyPassSigningUp() throws Exception {
        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "-pbsc-purchase");
        MapLayer layer = layer(9086, "pbsc", station);
        String api = "/staging/proxies/pbsc/9086/";
        server.on("GET " + api + "public/plans/en", 200, "[{\"planId\":5,\"planName\":\"Day\",\"cost\":4.5,\"agreementId\":8,\"maxBikes\":1}]");
        String[] validations = {"{\"errorCode\":\"USER_NAME_ALREADY_EXIST\",\"errorMessage\":\"Name taken\"}", ""};
        int[] validation = {0};
        server.on("POST " + api + "public/validateMember", r -> validation[0]++ == 0 ? new Answer(409, validations[0]) : new Answer(200, "{}"));
        server.on("GET " + api + "public/plans/5/agreement/en", 200, "{\"fullText\":\"Ride safely.\"}");
        server.on("GET " + api + "public/plans/5/feesum", 200, "{\"cost\":4.5,\"total\":5.17,\"tax1Name\":\"GST\",\"tax1Amount\":0.67}");
        server.on("POST " + api + "public/signup", 201, "{\"id\":90,\"firstName\":\"Bo\",\"lastName\":\"Cyclist\","
                + "\"plan\":{\"planId\":5,\"planName\":\"Day\",\"endTime\":\"2099-01-01 00:00:00\"}}");

        PbscAccessService service = PbscAccessService.getInstance(activity);
        service.signOut(layer);
        assertTrue(service.canHandleLocally(station.getModelInfo().getActions().get(0), activity, station, layer));
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        PbscFlowDialog flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        assertEquals("station=3", server.last("GET " + api + "public/plans/en").query);
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step1)));

        text(root, R.id.signup_email, "bo@example.org");
        text(root, R.id.signup_username, "bo");
        text(root, R.id.signup_password, "pw1234");
        text(root, R.id.signup_first_name, "Bo");
        text(root, R.id.signup_last_name, "Cyclist");
        text(root, R.id.signup_phone, "(514) 555-0101");
        text(root, R.id.signup_zip, "H2X1Y4");
        text(root, R.id.birthday, "1990-01-01");
        root.findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> validation[0] == 1 && shown(flow, R.id.signup_step1)));
        assertTrue(shown(flow, R.id.signup_step1));
        root.findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step2)));
        assertEquals("bo", new JSONObject(server.last("POST " + api + "public/validateMember").body).getString("userName"));
        assertEquals("Bo Cyclist", ((TextView) root.findViewById(R.id.signup_name)).getText().toString());

        text(root, R.id.signup_card_number, "4111 1111 1111 1111");
        text(root, R.id.signup_expires, "07/31");
        text(root, R.id.signup_cvv, "123");
        // A plan with nothing to charge needs no card: the payment step does not go on.
        Plan day = (Plan) plans.getAdapter().getItem(0);
        day.setPrice(0);
        root.findViewById(R.id.signup_button).performClick();
        idle(300);
        assertTrue(shown(flow, R.id.signup_step2));
        day.setPrice(4.5);
        root.findViewById(R.id.signup_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_agreement)));
        assertEquals("Ride safely.", ((TextView) root.findViewById(R.id.plan_full_agreement_text_view)).getText().toString());
        root.findViewById(R.id.i_agree_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        assertEquals("nobike=1", server.last("GET " + api + "public/plans/5/feesum").query);
        assertTrue(((TextView) root.findViewById(R.id.pbsc_details_total_price)).getText().toString().contains("5.17"));

        root.findViewById(R.id.buy_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_confirmation)));
        JSONObject signup = new JSONObject(server.last("POST " + api + "public/signup").body);
        assertEquals("5", signup.getString("planId"));
        assertEquals("2031", signup.getJSONObject("card").getString("expiryYear"));
        assertEquals("4111111111111111", signup.getJSONObject("card").getString("cardNumber"));
        assertEquals(90, activity.getSharedPreferences("Transit", 0).getInt("pbsc_member_id_9086", -1));
        assertTrue(service.isUnlocked(layer));
        assertTrue(((TextView) root.findViewById(R.id.confirmation_title)).getText().toString().contains("5.17"));
    }

    /**
     * Job 87: unlock codes at the station for a rider with an active pass; the server's clock
     * sets the expiry. Far from the station no code is asked for.
     */
    @Test
    public void pbscUnlockCodesNearStationOnly() throws Exception {
        String api = "/staging/proxies/pbsc/9087/";
        SharedPreferences.Editor prefs = activity.getSharedPreferences("Transit", 0).edit();
        prefs.putInt("pbsc_member_id_9087", 41).putString("pbsc_username_9087", "cy").putString("pbsc_password_9087", "pw")
                .putString("pbsc_plan_name_9087", "Monthly").putLong("pbsc_plan_expire_9087", Long.MAX_VALUE / 2)
                .putInt("pbsc_plan_max_bikes_9087", 2).putInt("pbsc_unlock_count41", 0).commit();
        server.on("GET " + api + "public/server-time", 200, "{\"serverTime\":\"2030-01-01 12:00:00\"}");
        server.on("POST " + api + "members/41/ride-codes", 200,
                "{\"codes\":[{\"code\":\"13231\",\"expiresAt\":\"2030-01-01 12:05:00.000\"},{\"code\":\"21312\"}]}");

        // About 2 km from the device: no request, an error and the flow closes.
        MapLayerPlacemark far = placemark("4", "Alder Park North", 45.516, -73.573, "-pbsc-unlock");
        MapLayer farLayer = layer(9087, "pbsc", far);
        PbscAccessService service = PbscAccessService.getInstance(activity);
        assertTrue(service.isUnlocked(farLayer));
        service.performAction(far.getModelInfo().getActions().get(0), farLayer, far, null);
        assertTrue(waitFor(() -> activity.getString(R.string.unlock_distance_error).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        assertNull(server.last("POST " + api + "members/41/ride-codes"));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("plan_list") == null));

        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT + 0.001, STATION_LNG, "-pbsc-unlock");
        MapLayer layer = layer(9087, "pbsc", station);
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        PbscFlowDialog flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_unlock)));
        JSONObject asked = new JSONObject(server.last("POST " + api + "members/41/ride-codes").body);
        assertEquals(3, asked.getInt("stationId"));
        assertEquals(2, asked.getInt("count"));
        View root = flow.getDialog().getWindow().getDecorView();
        assertEquals("Choose a bike at Central Station East and enter your unlock code.",
                ((TextView) root.findViewById(R.id.unlock_title)).getText().toString());
        // The codes expire five minutes after the server's present time, whatever the local clock.
        assertTrue(((TextView) root.findViewById(R.id.unlock_expire)).getText().toString().startsWith("Expires in 4 min"));
        assertEquals(1, service.getUnlockCount());
        assertEquals(1, activity.getSharedPreferences("Transit", 0).getInt("pbsc_unlock_count41", 0));
    }

    /**
     * Job 88: an 8D system's layer loads its config (with the card-encryption key), then the
     * rider signs in: the login's session cookie carries the member request, and the account
     * is kept. Card numbers are encrypted with the configured key.
     */
    @Test
    public void eightDSignInKeepsSessionAndEncryptsWithConfiguredKey() throws Exception {
        KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        String key = "scpkv1:" + pub.getModulus().toString(16) + "-" + pub.getPublicExponent().toString(16);
        String api = "/staging/proxies/8d/9088/";
        server.on("GET " + api + "config", 200, "{\"keyValues\":{\"SECURITY.PUBLIC_KEY\":\"" + key + "\"}}");
        server.on("POST " + api + "login", 200, "{\"memberId\":\"m-12\"}", "Set-Cookie", "SESSION=abc; Path=/");
        server.on("GET " + api + "member", r -> "SESSION=abc".equals(r.header("Cookie"))
                ? new Answer(200, "{\"memberId\":\"m-12\",\"firstName\":\"Di\",\"currentSubscription\":{\"id\":\"s1\",\"name\":\"Annual\"}}")
                : new Answer(401, "{}"));

        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "sign-in");
        MapLayer layer = layer(9088, "8d", station);
        EightDSource service = EightDSource.getInstance(activity);
        service.signOut(layer);
        service.showLayer(layer);
        assertTrue(waitFor(() -> server.last("GET " + api + "config") != null));
        idle(300);
        assertNull(server.last("GET " + api + "member"));

        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "di@example.org", "Secret123");
        assertTrue(waitFor(() -> !login.isShowing()));
        JSONObject sent = new JSONObject(server.last("POST " + api + "login").body);
        assertEquals("di@example.org", sent.getString("login"));
        assertEquals("Secret123", sent.getString("password"));
        SharedPreferences prefs = activity.getSharedPreferences("Transit", 0);
        assertEquals("m-12", prefs.getString("eightd_member_id_9088", null));
        assertEquals("SESSION=abc", prefs.getString("eightd_cookies_9088", null));
        assertEquals("Annual", prefs.getString("eightd_plan_name_9088", null));
        assertTrue(service.hasActivePlan(layer));

        String sealed = EightDSource.signUrl("4111111111111111");
        assertTrue(sealed.startsWith("scdpv1:"));
        assertEquals("4111111111111111", open(keys, sealed));
    }

    /** Job 89: buying an 8D plan starts from the sign-up plans, and a plan leads to the rider's details. */
    @Test
    public void eightDPurchaseListsRegistrationPlans() throws Exception {
        String api = "/staging/proxies/8d/9089/";
        server.on("GET " + api + "subscription/types/registration/mobile", 200,
                "{\"types\":[{\"id\":\"t1\",\"type\":{\"name\":\"Annual\"},\"configurations\":[{\"price\":9000}]}]}");
        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "purchase");
        MapLayer layer = layer(9089, "8d", station);
        EightDSource service = EightDSource.getInstance(activity);
        service.signOut(layer);
        assertTrue(service.canHandleLocally(station.getModelInfo().getActions().get(0), activity, station, layer));
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        DialogFragment flow = eightDFlow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        assertEquals(1, plans.getAdapter().getCount());
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step1)));
        assertEquals(View.GONE, root.findViewById(R.id.signup_step1).findViewById(R.id.signup_email).getVisibility());
    }

    /**
     * Job 90: an 8D rider with a plan rents at the station: the rent request carries the
     * session and the plan, and the pin is shown; a refused rent shows its error and closes.
     */
    @Test
    public void eightDUnlockRentsAtStation() throws Exception {
        String api = "/staging/proxies/8d/9090/";
        activity.getSharedPreferences("Transit", 0).edit().putString("eightd_member_id_9090", "m-7")
                .putString("eightd_username_9090", "ed").putString("eightd_password_9090", "pw")
                .putString("eightd_cookies_9090", "SESSION=xyz").putString("eightd_plan_id_9090", "s9")
                .putString("eightd_plan_name_9090", "Monthly").commit();
        String[] rent = {"{\"rentals\":[{\"result\":\"a\",\"rentalPin\":{\"pin\":\"3121\",\"pinDurationMs\":300000}}]}"};
        server.on("POST " + api + "rent", r -> new Answer(200, rent[0]));
        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "unlock");
        MapLayer layer = layer(9090, "8d", station);
        EightDSource service = EightDSource.getInstance(activity);
        assertTrue(service.hasActivePlan(layer));
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        DialogFragment flow = eightDFlow();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_unlock)));
        SharingTestSupport.Request request = server.last("POST " + api + "rent");
        assertEquals("SESSION=xyz", request.header("Cookie"));
        JSONObject body = new JSONObject(request.body);
        assertEquals("3", body.getString("stationId"));
        assertEquals("s9", body.getJSONArray("subscriptions").getJSONObject(0).getString("id"));
        View root = flow.getDialog().getWindow().getDecorView();
        assertTrue(((TextView) root.findViewById(R.id.unlock_expire)).getText().toString().startsWith("Expires in 4 min"));

        flow.dismiss();
        rent[0] = "{\"rentals\":[{\"result\":\"r\",\"errors\":[]}]}";
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        assertTrue(waitFor(() -> server.requests.stream().filter(r -> r.path.endsWith("/rent")).count() == 2
                && activity.getSupportFragmentManager().findFragmentByTag("plan_list") == null));
        assertEquals(activity.getString(R.string.unknown_error_communicating_with_service, "Alder Bikes"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Job 86: a member signed in without a pass buys one: the member's purchase is used, not the
     * sign-up, and the pass is kept.
     */
    @Test
    public void pbscMemberWithoutPassBuysOne() throws Exception {
        String api = "/staging/proxies/pbsc/9186/";
        activity.getSharedPreferences("Transit", 0).edit().putInt("pbsc_member_id_9186", 41)
                .putString("pbsc_username_9186", "cy").putString("pbsc_password_9186", "pw").commit();
        server.on("GET " + api + "public/plans/en", 200, "[{\"planId\":5,\"planName\":\"Day\",\"cost\":4.5,\"agreementId\":8,\"maxBikes\":1}]");
        server.on("GET " + api + "public/plans/5/feesum", 200, "{\"cost\":4.5,\"total\":5.17}");
        server.on("POST " + api + "members/41/plan", 200, "{\"plan\":{\"planId\":5,\"planName\":\"Day\",\"endTime\":\"2099-01-01 00:00:00\"}}");
        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "-pbsc-purchase");
        MapLayer layer = layer(9186, "pbsc", station);
        PbscAccessService service = PbscAccessService.getInstance(activity);
        assertTrue(service.isSignedIn(layer));
        assertFalse(service.isUnlocked(layer));
        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        PbscFlowDialog flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        root.findViewById(R.id.buy_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_confirmation)));
        assertEquals("5", new JSONObject(server.last("POST " + api + "members/41/plan").body).getString("planId"));
        assertNull(server.last("POST " + api + "public/signup"));
        assertTrue(service.isUnlocked(layer));
    }

    /** Job 89: an 8D member buys a plan; the security code typed in the CVV step goes with the order. */
    @Test
    public void eightDMemberOrderCarriesTheTypedSecurityCode() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
        String api = "/staging/proxies/8d/9189/";
        server.on("GET " + api + "config", 200, "{\"keyValues\":{\"SECURITY.PUBLIC_KEY\":\"scpkv1:"
                + pub.getModulus().toString(16) + "-" + pub.getPublicExponent().toString(16) + "\"}}");
        server.on("GET " + api + "subscription/types/renewal/mobile", 200,
                "{\"types\":[{\"id\":\"t1\",\"type\":{\"name\":\"Annual\"},\"configurations\":[{\"price\":9000}]}]}");
        String bought = "{\"totalAmount\":9000,\"lines\":[{\"subscription\":{\"id\":\"s1\",\"type\":{\"name\":\"Annual\"}}}]}";
        server.on("PUT " + api + "quotation", 200, bought);
        server.on("POST " + api + "subscription", 200, bought);
        activity.getSharedPreferences("Transit", 0).edit().putString("eightd_member_id_9189", "m-7")
                .putString("eightd_username_9189", "ed").putString("eightd_password_9189", "pw").commit();
        MapLayerPlacemark station = placemark("3", "Central Station East", STATION_LAT, STATION_LNG, "purchase");
        MapLayer layer = layer(9189, "8d", station);
        EightDSource service = EightDSource.getInstance(activity);
        service.showLayer(layer);
        assertTrue(waitFor(() -> server.last("GET " + api + "config") != null));
        idle(300);

        service.performAction(station.getModelInfo().getActions().get(0), layer, station, null);
        DialogFragment flow = eightDFlow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_cvv)));
        View cvv = root.findViewById(R.id.pbsc_cvv);
        text(cvv, R.id.gift_code_text, "321");
        cvv.findViewById(R.id.review_order).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        View details = root.findViewById(R.id.pbsc_plan_details);
        details.findViewById(R.id.agreement_old_enough_check).performClick();
        idle(100);
        details.findViewById(R.id.buy_button).performClick();
        assertTrue(waitFor(() -> server.last("POST " + api + "subscription") != null));
        JSONObject order = new JSONObject(server.last("POST " + api + "subscription").body);
        assertEquals("321", open(keys, order.getString("creditCardSecurityCode")));
    }

    /** The text an 8D card field was sealed from, opened with the key pair whose public key sealed it. */
    private static String open(KeyPair keys, String sealed) throws Exception {
        Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keys.getPrivate());
        byte[] data = new BigInteger(sealed.substring(7), 16).toByteArray();
        int size = (((RSAPublicKey) keys.getPublic()).getModulus().bitLength() + 7) / 8;
        byte[] block = new byte[size];
        System.arraycopy(data, Math.max(0, data.length - size), block, Math.max(0, size - data.length), Math.min(size, data.length));
        return new String(cipher.doFinal(block), "UTF-8");
    }

    private DialogFragment eightDFlow() throws InterruptedException {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("plan_list") != null));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("plan_list");
    }

    private PbscFlowDialog flow() throws InterruptedException {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("plan_list") != null));
        return (PbscFlowDialog) activity.getSupportFragmentManager().findFragmentByTag("plan_list");
    }

    private static boolean shown(DialogFragment flow, int stepId) {
        return flow.getDialog() != null && flow.getDialog().findViewById(stepId).getVisibility() == View.VISIBLE
                && flow.getDialog().findViewById(R.id.plan_loading).getVisibility() != View.VISIBLE;
    }

    private static void text(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    private static void signIn(SharingServiceLoginDialog login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
