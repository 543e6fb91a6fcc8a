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
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.dialog.checkout.PbscFlowDialog;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerCondition;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;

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

        PbscFlowDialog flow = (PbscFlowDialog) activity.getSupportFragmentManager().findFragmentByTag("plan_list");
        assertNotNull(flow);
        assertTrue(waitFor(() -> flow.getDialog() != null
                && flow.getDialog().findViewById(R.id.plan_confirmation).getVisibility() == View.VISIBLE));
        TextView title = (TextView) flow.getDialog().findViewById(R.id.plan_confirmation).findViewById(R.id.confirmation_title);
        assertEquals("Welcome, Ada Rider!", title.getText().toString());
    }

    private static void signIn(SharingServiceLoginDialog login, String user, String password) {
        ((EditText) login.findViewById(R.id.login_username)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
