/*
 * Entry point for app URIs. The URI host selects the action, which either performs a side task
 * (sending debug info, disabling a sharing system) or fills an intent for TransitActivity from
 * query parameters. Parameters that are not yet usable locations are queued and geocoded one at a
 * time. Each GeocoderTask result updates the intent and calls continueLaunch again, and
 * TransitActivity starts only when the queue is empty.
 */
package com.calvalio.CTPM;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.SharingSystem;
import com.calvalio.CTPM.model.cpp.TransitMode;
import com.calvalio.CTPM.service.GeocoderTask;

import java.util.ArrayList;
import java.util.List;

public class TransitLaunchActivity extends Activity implements GeocoderTask.GeocodeListener {
    /**
     * Extra names still to geocode, in the order they were found; index 0 is the request in
     * flight.
     */
    private List<String> missingParams;
    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        missingParams = new ArrayList<>();
        Uri uri = super.getIntent().getData();

        // Without a URI it closes without starting TransitActivity; every other URI, known host or
        // not, ends in continueLaunch.
        if (uri == null) {
            super.finish();
        } else {
            String path = uri.getHost();

            intent = new Intent(this, TransitActivity.class);
            if ("debug_info".equals(path)) {
                boolean success = TransitLib.getInstance(super.getApplicationContext()).sendDebugInfo();
                String msg = success ? "DebugInfo sent" : "Failed to send DebugInfo";
                CharSequence text = msg;
                Toast toast = Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG);
                toast.show();
            } else if ("routes".equals(path)) {
                String q = uri.getQueryParameter("q");
                intent.putExtra("query", q);
                // Any q other than "myl" that does not split into exactly two comma-separated
                // parts is geocoded: "45.5,-73.6" passes, "Main St" is queued.
                if (q != null && !"myl".equals(q)) {
                    String[] split = q.split(",");
                    if (split.length != 2) {
                        missingParams.add("query");
                    }
                }
            } else if ("directions".equals(path)) {
                String from = uri.getQueryParameter("from");
                String to = uri.getQueryParameter("to");
                // With one end missing, myl=saddr makes the start the current location; any other
                // myl value makes it the destination.
                if (from == null || to == null) {
                    String myl = uri.getQueryParameter("myl");
                    if (myl != null) {
                        if ("saddr".equals(myl)) {
                            from = "myl";
                        } else {
                            to = "myl";
                        }
                    }
                }
                // A missing start becomes "myl", while a missing destination stays null and is not
                // geocoded.
                if (from == null) {
                    from = "myl";
                }
                intent.putExtra("from", from);
                intent.putExtra("to", to);
                if (!"myl".equals(from) && !MapsLaunchActivity.isCoordinate(from)) {
                    missingParams.add("from");
                }
                if (to != null && !"myl".equals(to) && !MapsLaunchActivity.isCoordinate(to)) {
                    missingParams.add("to");
                }
            } else if ("disable_sharing_system".equals(path)) {
                TransitLib tl = TransitLib.getInstance(this);
                SharingSystem[] sharingSystems = tl.getSharingSystems();
                String name = uri.getQueryParameter("name");
                // A link without "name" disables nothing.
                for (TransitMode sharingSystem : sharingSystems) {
                    // The name match ignores case, and every matching system is disabled, not just
                    // the first.
                    if (sharingSystem != null && name != null && name.equalsIgnoreCase(sharingSystem.getName())) {
                        tl.toggleSharingSystem(sharingSystem.getId(), false);
                    }
                }
            } else if ("favorites".equals(path)) {
                intent.putExtra("is_favorite_shortcut", true);
            }
            continueLaunch();
        }
    }

    private void continueLaunch() {
        if (missingParams == null || missingParams.size() == 0) {
            super.startActivity(intent);
            super.finish();
        } else {
            GeocoderTask task = new GeocoderTask(this, this);
            // Geocodes the text stored under the first queued extra; onResult continues from here.
            task.execute(intent.getStringExtra(missingParams.get(0)));
        }
    }

    @Override
    public void onResult(com.geocoding.api.GeoPoint point) {
        // A place that cannot be geocoded keeps its text only, and the launch goes on.
        String param = missingParams.remove(0);
        if (point != null) {
            String location = intent.getStringExtra(param) + "@" + point.getLatitude() + "," + point.getLongitude();
            intent.putExtra(param, location);
        }
        continueLaunch();
    }
}
