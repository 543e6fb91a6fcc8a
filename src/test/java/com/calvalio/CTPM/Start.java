package com.calvalio.CTPM;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.CTPM.server.ServiceServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way a device would, under Robolectric: the application from the manifest,
 * then TransitActivity, or TransitLaunchActivity when a transit:// link is given with -Dlink.
 * The device stands at -Dlat/-Dlng (by default in the sample network the engine stand-in
 * serves). The app's outside services answer from their stand-in (stubs/server), started on the
 * configured endpoint's port. Once the first screen has loaded, its visible texts are printed and a
 * screenshot is saved to -Dpng (default target/start.png).
 * <p>
 * {@code mvn -q test -Dtest=Start -Dmaven.test.redirectTestOutputToFile=false [-Dlink=transit://routes?q=Market] [-Dlat=45.5010 -Dlng=-73.5655]}
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xxhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The services must answer before any activity starts its loaders.
        ServiceServer services = startServices(app);
        // The manifest carries no Facebook app id (a deployment setting); the app logs its
        // opening through the Facebook SDK, which refuses to start without one.
        com.facebook.FacebookSdk.setApplicationId(System.getProperty("facebookAppId", "0"));
        // The id is set first so sdkInitialize finds one.
        com.facebook.FacebookSdk.sdkInitialize(app);
        // Granted before any activity exists, so the app's location check passes without a prompt.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = deviceLocation();
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        ShadowLocationManager shadowLocationManager = shadowOf(locationManager);
        shadowLocationManager.setLocationEnabled(true);
        shadowLocationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowLocationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Both providers report the same fix, so whichever the app asks for answers at once.
        shadowLocationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        shadowLocationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        // Runs before any activity, so the warm-up happens before loader threads decode images.
        warmUpGraphics(app);

        String link = System.getProperty("link", "");
        Activity activity;
        if (!link.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, TransitLaunchActivity.class);
            Activity launcher = Robolectric.buildActivity(TransitLaunchActivity.class, intent).setup().get();
            activity = launcher;
            // The link activity hands over to the main screen (after geocoding, for some links).
            for (int i = 0; i < 40; i++) {
                settle(location, 250);
                Intent next = shadowOf(app).getNextStartedActivity();
                // The start may be recorded on the application or on the launcher, so both are
                // checked.
                if (next == null) next = shadowOf(launcher).getNextStartedActivity();
                if (next != null && next.getComponent() != null
                        && TransitActivity.class.getName().equals(next.getComponent().getClassName())) {
                    activity = Robolectric.buildActivity(TransitActivity.class, next).setup().get();
                    break;
                }
            }
        } else {
            activity = Robolectric.buildActivity(TransitActivity.class).setup().get();
        }

        // Let the first screen load: locations come in, loaders run on their threads and deliver
        // on the main looper, the engine answers there too.
        for (int i = 0; i < Integer.getInteger("settle", 30); i++) {
            settle(location, 300);
        }

        View decor = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + (link.isEmpty() ? "" : " <- " + link));
        for (String text : visibleTexts(decor)) {
            System.out.println(text);
        }

        // The decor may not be laid out yet. Display metrics stand in, about 1233x2193 px for
        // 411x731 dp at xxhdpi (3x).
        int width = decor.getWidth() > 0 ? decor.getWidth() : app.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getHeight() > 0 ? decor.getHeight() : app.getResources().getDisplayMetrics().heightPixels;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("png", "target/start.png"));
        // Creates target/ or any other parent, so the default path works on a fresh checkout.
        if (png.getAbsoluteFile().getParentFile() != null) png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + png.getAbsolutePath() + " (" + width + "x" + height + ")");
        services.stop();
    }

    /**
     * Starts the stand-in of the app's outside HTTP services (stubs/server) on the port of the
     * api endpoint in the app's configuration.json, and routes the fixed hosts the app's code
     * names to it, as the device's network would reach them.
     */
    public static ServiceServer startServices(Context context) throws Exception {
        try (InputStream in = context.getAssets().open("configuration.json")) {
            JSONObject config = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            ServiceServer server = ServiceServer.start(URI.create(config.getString("api_endpoint")).getPort());
            server.routeHosts();
            return server;
        }
    }

    /**
     * Decodes one image file on the main thread first, so the native graphics runtime sets itself
     * up there before the app decodes route images on its loader threads.
     */
    public static void warmUpGraphics(Context context) throws Exception {
        File f = new File(context.getCacheDir(), "warm-up.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 2x2 PNG is written only to have a real file to decode.
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try {
            android.graphics.BitmapFactory.decodeFile(f.getAbsolutePath());
        } catch (RuntimeException e) {
            // Without --add-opens java.base/java.io=ALL-UNNAMED files cannot be decoded; the app
            // then shows its text fallbacks instead of route images.
        }
    }

    private static Location deviceLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(System.getProperty("lat", "45.5010")));
        location.setLongitude(Double.parseDouble(System.getProperty("lng", "-73.5655")));
        location.setAccuracy(12f);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** One step of time: a fresh fix, background work, then the main looper for a while. */
    private static void settle(Location location, long millis) throws InterruptedException {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Each simulated fix carries the current time, so it reads as a new fix rather than a
        // repeat of the last one.
        Location fix = new Location(location);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        // Real sleep gives background loader threads time to run. idleFor then advances the main
        // looper clock and runs what became due.
        Thread.sleep(millis / 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            // An empty text falls back to its hint in brackets, e.g. "[Search]". A view with
            // neither adds nothing.
            if (t != null && t.toString().trim().length() > 0) out.add(t.toString().trim());
            else if (((TextView) v).getHint() != null) out.add("[" + ((TextView) v).getHint() + "]");
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }
}
