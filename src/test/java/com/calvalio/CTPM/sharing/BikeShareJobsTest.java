package com.calvalio.CTPM.sharing;

import static com.calvalio.CTPM.sharing.SharingTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.Start;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.nearby.NearbyBase;
import com.calvalio.CTPM.server.BikeShare;
import com.calvalio.CTPM.server.ServiceServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/**
 * Bike-share jobs at the sample network's stations: signing in to the PBSC system (Alder Bikes,
 * layer 1), buying a pass, getting unlock codes, and the same for the 8D system (Quayside Cycles,
 * layer 2), against the services' stand-in and its members.
 */
@RunWith(RobolectricTestRunner.class)
public class BikeShareJobsTest {
    private ServiceServer services;
    private TransitActivity activity;

    @Before
    public void setUp() throws Exception {
        resetSingletons(PbscAccessService.class, EightDSource.class);
        services = Start.startServices(RuntimeEnvironment.getApplication());
        activity = startActivity(STATION_LAT, STATION_LNG);
    }

    @After
    public void tearDown() throws Exception {
        services.stop();
    }

    /** "Sign in" at a station: a wrong password is refused, the right one signs in and welcomes. */
    @Test
    public void pbscSignInChecksCredentialsThenWelcomes() throws Exception {
        act(activity, "Central Station East", "Sign in");
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, "ada@example.org", "wrong");
        TextView message = (TextView) login.findViewById(R.id.login_message);
        assertTrue(waitFor(() -> activity.getString(R.string.invalid_username_password).equals(message.getText().toString())));
        assertTrue(login.isShowing());
        assertFalse(PbscAccessService.getInstance(activity).isSignedIn(activity.getMapLayer().getLayerById(1)));

        signIn(login, "  ada@example.org ", "secret");
        assertTrue(waitFor(() -> !login.isShowing()));
        SharedPreferences prefs = activity.getSharedPreferences("Transit", 0);
        assertEquals(77, prefs.getInt("pbsc_member_id_1", -1));
        assertEquals("ada@example.org", prefs.getString("pbsc_username_1", null));
        assertTrue(PbscAccessService.getInstance(activity).isUnlocked(activity.getMapLayer().getLayerById(1)));
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_confirmation)));
        assertEquals("Welcome, Ada Rider!", text(flow, R.id.confirmation_title));
    }

    /**
     * A new rider buys a pass for two bikes at a station, signing up: the station's plans,
     * a taken user name refused, details, card, agreement, then the total charged.
     */
    @Test
    public void pbscBuyPassSigningUp() throws Exception {
        act(activity, "Central Station East", "Buy a pass");
        NearbyBase.pickSheetItem(activity.getString(R.string.purchase_access_pass));
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        assertEquals("station=103", services.last("GET", "/public/plans/en").query);
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_number_of_bikes)));
        button(root.findViewById(R.id.pbsc_number_of_bikes), "2").performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step1)));

        text(root, R.id.signup_email, "bo@example.org");
        text(root, R.id.signup_username, "ada");
        text(root, R.id.signup_password, "pw1234");
        text(root, R.id.signup_first_name, "Bo");
        text(root, R.id.signup_last_name, "Cyclist");
        text(root, R.id.signup_phone, "(514) 555-0101");
        text(root, R.id.signup_zip, "H2X1Y4");
        text(root, R.id.birthday, "1990-01-01");
        root.findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> services.last("POST", "/public/validateMember") != null && shown(flow, R.id.signup_step1)));
        text(root, R.id.signup_username, "bo");
        root.findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step2)));
        assertEquals("Bo Cyclist", ((TextView) root.findViewById(R.id.signup_name)).getText().toString());

        text(root, R.id.signup_card_number, "4111 1111 1111 1111");
        text(root, R.id.signup_expires, "07/31");
        // A card without its security code is refused: the payment step does not go on.
        root.findViewById(R.id.signup_button).performClick();
        idle(300);
        assertTrue(shown(flow, R.id.signup_step2));
        text(root, R.id.signup_cvv, "123");
        root.findViewById(R.id.signup_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_agreement)));
        assertTrue(text(flow, R.id.plan_full_agreement_text_view).startsWith("Day pass: rides of up to 30 minutes"));
        root.findViewById(R.id.i_agree_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        // Two day passes of 4.50, with GST and QST.
        assertTrue(text(flow, R.id.pbsc_details_total_price).contains("10.35"));

        root.findViewById(R.id.buy_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_confirmation)));
        BikeShare.Purchase bought = services.bikes.purchases.get(0);
        assertEquals(2, bought.bikes);
        assertEquals(10.35, bought.total, 0.001);
        assertEquals(Integer.parseInt(bought.member), activity.getSharedPreferences("Transit", 0).getInt("pbsc_member_id_1", -1));
        assertTrue(PbscAccessService.getInstance(activity).isUnlocked(activity.getMapLayer().getLayerById(1)));
        assertTrue(text(flow, R.id.confirmation_title).contains("10.35"));
    }

    /** A pass for up to six bikes offers a button for each count, six included, and six goes on to the sign-up. */
    @Test
    public void pbscPassForSixBikesOffersEveryCount() throws Exception {
        services.data.getJSONObject("layers").getJSONObject("1").getJSONArray("plans").getJSONObject(0).put("maxBikes", 6);
        act(activity, "Central Station East", "Buy a pass");
        NearbyBase.pickSheetItem(activity.getString(R.string.purchase_access_pass));
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_number_of_bikes)));
        button(root.findViewById(R.id.pbsc_number_of_bikes), "6").performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step1)));
    }

    /** A member signed in without a pass buys one through the member purchase, not the sign-up; the pass is kept. */
    @Test
    public void pbscMemberWithoutPassBuysOne() throws Exception {
        DialogFragment flow = signInAt("Central Station East", "ben", "pedal");
        View root = flow.getDialog().getWindow().getDecorView();
        assertFalse(PbscAccessService.getInstance(activity).isUnlocked(activity.getMapLayer().getLayerById(1)));
        root.findViewById(R.id.unlock_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(2, null, plans), 2, 2);
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        root.findViewById(R.id.buy_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_confirmation)));
        BikeShare.Purchase bought = services.bikes.purchases.get(0);
        assertEquals("78", bought.member);
        assertEquals(102.33, bought.total, 0.001);
        assertNull(services.last("POST", "/public/signup"));
        assertTrue(PbscAccessService.getInstance(activity).isUnlocked(activity.getMapLayer().getLayerById(1)));
    }

    /**
     * Unlock codes for a member with a pass for two bikes: about 700 m from the station no
     * code is asked for; at the station two codes come, expiring five minutes after the server's time.
     */
    @Test
    public void pbscUnlockCodesNearStationOnly() throws Exception {
        DialogFragment welcome = signInAt("Library Lawn", "ada", "secret");
        welcome.getDialog().findViewById(R.id.unlock_button).performClick();
        assertTrue(waitFor(() -> activity.getString(R.string.unlock_distance_error).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("plan_list") == null));
        assertNull(services.last("POST", "/ride-codes"));

        act(activity, "Central Station East", "Unlock a bike");
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_unlock)));
        assertEquals(2, services.bikes.codes.size());
        assertEquals("103", services.bikes.codes.get(0).station);
        assertEquals("Choose a bike at Central Station East and enter your unlock code.", text(flow, R.id.unlock_title));
        assertTrue(text(flow, R.id.unlock_expire).startsWith("Expires in 4 min"));
        assertEquals(1, PbscAccessService.getInstance(activity).getUnlockCount());
        assertEquals(1, activity.getSharedPreferences("Transit", 0).getInt("pbsc_unlock_count77", 0));
    }

    /**
     * The 8D layer loads its config as the map shows it; the rider signs in, the login's
     * session carries the member request, and the account and its plan are kept.
     */
    @Test
    public void eightDSignInKeepsSession() throws Exception {
        assertTrue(waitFor(() -> services.last("GET", "/8d/2/config") != null));
        assertNull(services.last("GET", "/8d/2/member"));
        DialogFragment flow = signInAt("City Hall Square", "di@example.org", "Secret123");
        assertEquals("Welcome, Di Cyclist!", text(flow, R.id.confirmation_title));
        SharedPreferences prefs = activity.getSharedPreferences("Transit", 0);
        assertEquals("m-12", prefs.getString("eightd_member_id_2", null));
        assertEquals(services.last("GET", "/8d/2/member").header("Cookie"), prefs.getString("eightd_cookies_2", null));
        assertEquals("Annual", prefs.getString("eightd_plan_name_2", null));
        assertTrue(EightDSource.getInstance(activity).hasActivePlan(activity.getMapLayer().getLayerById(2)));
    }

    /**
     * Buying an 8D plan signed out starts from the sign-up plans; a new rider gives details
     * with the birthday picked, the card and the billing address, and is signed up with them.
     */
    @Test
    public void eightDSignUpFromRegistrationPlans() throws Exception {
        // The layer's config, with the key that seals card data, comes as the map shows the layer.
        assertTrue(waitFor(() -> EightDSource.getInstance(activity).getMinimumAge() == 16));
        act(activity, "City Hall Square", "Buy a pass");
        NearbyBase.pickSheetItem(activity.getString(R.string.purchase_access_pass));
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        assertTrue(services.last("GET", "/subscription/types/registration/mobile") != null);
        View root = flow.getDialog().getWindow().getDecorView();
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        assertEquals(3, plans.getAdapter().getCount());
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step1)));
        View details = root.findViewById(R.id.signup_step1);
        assertEquals(View.GONE, details.findViewById(R.id.signup_email).getVisibility());

        text(root, R.id.signup_username, "fay@example.org");
        text(root, R.id.signup_password, "Quay2024x");
        text(root, R.id.signup_first_name, "Fay");
        text(root, R.id.signup_last_name, "Rider");
        text(root, R.id.signup_phone, "(514) 555-0102");
        text(root, R.id.signup_zip, "H2X1Y4");
        root.findViewById(R.id.birthday).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1988, Calendar.MARCH, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        details.findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.signup_step2)));

        text(root, R.id.signup_card_number, "4111 1111 1111 1111");
        text(root, R.id.signup_expires, "07/31");
        text(root, R.id.signup_cvv, "123");
        root.findViewById(R.id.signup_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.billing_address)));
        View billing = root.findViewById(R.id.billing_address);
        text(billing, R.id.street_number, "12");
        text(billing, R.id.street, "Harbour Street");
        text(billing, R.id.city, "Port Alder");
        // The province, once the billing countries have come.
        Spinner region = (Spinner) billing.findViewById(R.id.state_choice);
        assertTrue(waitFor(() -> region.getCount() > 0));
        region.setSelection(0);
        text(billing, R.id.postal_code, "H2X1Y4");
        billing.findViewById(R.id.next_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        JSONObject birthday = new JSONObject(services.last("POST", "/8d/2/signup").body).getJSONObject("accountHolder").getJSONObject("birthday");
        assertEquals("1988-3-5", birthday.getInt("year") + "-" + birthday.getInt("month") + "-" + birthday.getInt("day"));
        assertTrue(EightDSource.getInstance(activity).isSignedIn(activity.getMapLayer().getLayerById(2)));
    }

    /** An 8D member without a plan orders one; the security code typed in the CVV step goes with the order, which is charged. */
    @Test
    public void eightDMemberOrderCarriesTheTypedSecurityCode() throws Exception {
        View details = eightDPlanDetailsOfEli();
        details.findViewById(R.id.agreement_old_enough_check).performClick();
        idle(100);
        details.findViewById(R.id.buy_button).performClick();
        // The server takes the order only with a security code sealed with its key.
        assertTrue(waitFor(() -> !services.bikes.purchases.isEmpty()));
        assertEquals("m-13", services.bikes.purchases.get(0).member);
        assertEquals(5.75, services.bikes.purchases.get(0).total, 0.001);
    }

    /** "Enter a gift code" on the 8D order leads to the gift code step, not to the confirmation. */
    @Test
    public void eightDGiftCodeButtonOpensTheGiftCodeStep() throws Exception {
        View details = eightDPlanDetailsOfEli();
        details.findViewById(R.id.enter_gift_code_button).performClick();
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_gift_code)));
        assertTrue(services.bikes.purchases.isEmpty());
    }

    /** Signs Eli (8D, no plan) in, picks the first plan and types the CVV: the order's details step. */
    private View eightDPlanDetailsOfEli() throws Exception {
        // The layer's config, with the key that seals card data, comes as the map shows the layer.
        assertTrue(waitFor(() -> EightDSource.getInstance(activity).getMinimumAge() == 16));
        DialogFragment flow = signInAt("City Hall Square", "eli@example.org", "Pedal2024");
        View root = flow.getDialog().getWindow().getDecorView();
        root.findViewById(R.id.unlock_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_list)));
        ListView plans = (ListView) root.findViewById(R.id.plan_list);
        plans.performItemClick(plans.getAdapter().getView(0, null, plans), 0, 0);
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_cvv)));
        View cvv = root.findViewById(R.id.pbsc_cvv);
        text(cvv, R.id.gift_code_text, "321");
        cvv.findViewById(R.id.review_order).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.pbsc_plan_details)));
        return root.findViewById(R.id.pbsc_plan_details);
    }

    /**
     * An 8D member with a plan rents at the station and the pin shows with its expiry;
     * once the server has ended the session, a rent is refused: the error shows and the flow closes.
     */
    @Test
    public void eightDUnlockRentsAtStation() throws Exception {
        DialogFragment flow = signInAt("City Hall Square", "di@example.org", "Secret123");
        flow.getDialog().findViewById(R.id.unlock_button).performClick();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_unlock)));
        assertEquals("qc-2", services.bikes.codes.get(0).station);
        assertTrue(text(flow, R.id.unlock_expire).startsWith("Expires in 4 min"));

        flow.dismiss();
        services.reset();
        act(activity, "City Hall Square", "Unlock a bike");
        assertTrue(waitFor(() -> services.last("POST", "/rent") != null
                && activity.getSupportFragmentManager().findFragmentByTag("plan_list") == null));
        assertEquals(activity.getString(R.string.unknown_error_communicating_with_service, "Quayside Cycles"), ShadowToast.getTextOfLatestToast());
    }

    /** Signs in through the station's "Sign in" entry; the flow that welcomes the member. */
    private DialogFragment signInAt(String station, String user, String password) throws Exception {
        act(activity, station, "Sign in");
        SharingServiceLoginDialog login = (SharingServiceLoginDialog) ShadowDialog.getLatestDialog();
        signIn(login, user, password);
        assertTrue(waitFor(() -> !login.isShowing()));
        DialogFragment flow = flow();
        assertTrue(waitFor(() -> shown(flow, R.id.plan_confirmation)));
        return flow;
    }

    private DialogFragment flow() throws InterruptedException {
        assertTrue(waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("plan_list") != null));
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("plan_list");
    }

    private static boolean shown(DialogFragment flow, int stepId) {
        return flow.getDialog() != null && flow.getDialog().findViewById(stepId).getVisibility() == View.VISIBLE
                && flow.getDialog().findViewById(R.id.plan_loading).getVisibility() != View.VISIBLE;
    }

    private static String text(DialogFragment flow, int id) {
        return ((TextView) flow.getDialog().findViewById(id)).getText().toString();
    }

    private static void text(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    /** The button of the bike-count step with this number. */
    private static View button(View step, String number) {
        for (int i = 0; i < ((ViewGroup) step).getChildCount(); i++) {
            View row = ((ViewGroup) step).getChildAt(i);
            for (int j = 0; row instanceof ViewGroup && j < ((ViewGroup) row).getChildCount(); j++)
                if (number.equals(((TextView) ((ViewGroup) row).getChildAt(j)).getText().toString())) return ((ViewGroup) row).getChildAt(j);
        }
        throw new AssertionError("no button " + number);
    }
}
