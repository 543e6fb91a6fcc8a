package com.calvalio.CTPM;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.calvalio.CTPM.service.GeocoderTask;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens maps links (http(s)://maps.google.com/...) in the main activity: a link with a destination
 * (daddr, with an optional saddr origin) becomes a directions request, a link with a place (q or
 * ll) a search near that place. Places given as text are geocoded one at a time before launching,
 * and stored as "text@lat,lng", the form TransitLaunchActivity uses.
 */
public class MapsLaunchActivity extends Activity implements GeocoderTask.GeocodeListener {
    /**
     * Group 1 is the latitude and group 2 the longitude. A sign, decimals and spaces around the
     * comma are optional.
     */
    private static final Pattern COORDINATE = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*");

    private List<String> missingParams;
    private Intent intent;

    /**
     * True for "lat,lng" text with a latitude within ±90 and a longitude within ±180, e.g.
     * "45.5017,-73.5673", also as a place the app writes, "name@lat,lng".
     */
    public static boolean isCoordinate(String value) {
        if (value == null) {
            return false;
        }
        // Only the text after the last '@' is matched. With no '@', lastIndexOf gives -1 and the
        // whole value is used.
        Matcher matcher = COORDINATE.matcher(value.substring(value.lastIndexOf('@') + 1));
        if (!matcher.matches()) {
            return false;
        }
        double latitude = Double.parseDouble(matcher.group(1));
        double longitude = Double.parseDouble(matcher.group(2));
        // For example, "91,0" is rejected and "-90,180" accepted.
        return Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        missingParams = new ArrayList<>();
        // super.getIntent() is the link that opened this screen. The intent field is the one built
        // for TransitActivity.
        Uri uri = super.getIntent().getData();

        // Without data there is no link to open.
        if (uri == null) {
            super.finish();
        } else {
            // Created before readLink, which fills it through putPlace and getLaunchIntent.
            intent = new Intent(this, TransitActivity.class);
            readLink(uri);
            continueLaunch();
        }
    }

    /**
     * Fills the launch intent from the link.
     */
    protected void readLink(Uri uri) {
        String destination = uri.getQueryParameter("daddr");
        if (!isEmpty(destination)) {
            String origin = uri.getQueryParameter("saddr");
            // Without an origin the trip starts at the current location.
            putPlace("from", isEmpty(origin) ? "myl" : origin);
            putPlace("to", destination);
        } else {
            String place = uri.getQueryParameter("q");
            if (isEmpty(place)) {
                place = uri.getQueryParameter("ll");
            }
            if (!isEmpty(place)) {
                // A place alone becomes a search, not a route: neither from nor to is set.
                putPlace("query", place);
            }
        }
    }

    /**
     * Puts a place extra: "myl" as is, a coordinate as "lat,lng@lat,lng", any other text as is and
     * marked for geocoding.
     */
    protected void putPlace(String key, String value) {
        if ("myl".equals(value)) {
            intent.putExtra(key, value);
        } else if (isCoordinate(value)) {
            String coordinate = value.replace(" ", "");
            intent.putExtra(key, coordinate + "@" + coordinate);
        } else {
            intent.putExtra(key, value);
            // Only keys listed here are geocoded, in the order they were put.
            missingParams.add(key);
        }
    }

    protected Intent getLaunchIntent() {
        return intent;
    }

    private void continueLaunch() {
        // The launch waits until every text place has had a geocoding answer. Each answer comes
        // back here.
        if (missingParams.isEmpty()) {
            super.startActivity(intent);
            super.finish();
        } else {
            GeocoderTask task = new GeocoderTask(this, this);
            // One task at a time, always for the first key still waiting.
            task.execute(intent.getStringExtra(missingParams.get(0)));
        }
    }

    @Override
    public void onResult(com.geocoding.api.GeoPoint point) {
        // Removed before the result is applied, so the list shrinks on every answer and the chain
        // ends.
        String param = missingParams.remove(0);
        // A place that cannot be geocoded keeps its text only, and the launch goes on.
        if (point != null) {
            String location = intent.getStringExtra(param) + "@" + point.getLatitude() + "," + point.getLongitude();
            intent.putExtra(param, location);
        }
        continueLaunch();
    }

    protected static boolean isEmpty(String value) {
        // Text of whitespace only counts as empty.
        return value == null || value.trim().length() == 0;
    }
}
