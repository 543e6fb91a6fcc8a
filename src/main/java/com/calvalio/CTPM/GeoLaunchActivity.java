package com.calvalio.CTPM;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Opens geo: links (geo:lat,lng, geo:lat,lng?q=lat,lng(label), geo:0,0?q=address) as directions
 * to that place. The "geoLaunch" extra makes the routing screen fill the origin with the current
 * location once the first fix arrives.
 */
public class GeoLaunchActivity extends MapsLaunchActivity {
    /**
     * Group 1 is the coordinate pair and group 2 the optional label in parentheses. For example,
     * "45.5,-73.6(Office)" gives "45.5,-73.6" and "Office".
     */
    private static final Pattern COORDINATE_WITH_LABEL = Pattern.compile("\\s*([-+]?\\d+(?:\\.\\d+)?\\s*,\\s*[-+]?\\d+(?:\\.\\d+)?)\\s*(?:\\((.*)\\))?\\s*");

    @Override
    protected void readLink(Uri uri) {
        // geo: URIs are opaque, so the query is split off the scheme-specific part by hand.
        String part = uri.getSchemeSpecificPart();
        String position = part;
        String query = null;
        int questionMark = part != null ? part.indexOf('?') : -1;
        if (questionMark != -1) {
            position = part.substring(0, questionMark);
            for (String parameter : part.substring(questionMark + 1).split("&")) {
                if (parameter.startsWith("q=")) {
                    // getSchemeSpecificPart has already percent-decoded the text but leaves '+' as
                    // is, so it becomes a space here. A later q= replaces an earlier one.
                    query = parameter.substring(2).replace('+', ' ');
                }
            }
        }

        String destination = null;
        if (!isEmpty(query)) {
            Matcher matcher = COORDINATE_WITH_LABEL.matcher(query);
            if (matcher.matches() && isCoordinate(matcher.group(1))) {
                String coordinate = matcher.group(1).replace(" ", "");
                String label = isEmpty(matcher.group(2)) ? coordinate : matcher.group(2).trim();
                destination = label + "@" + coordinate;
                getLaunchIntent().putExtra("to", destination);
            } else {
                putPlace("to", query);
                destination = query;
            }
        } else if (position != null && isCoordinate(position) && !isOrigin(position)) {
            putPlace("to", position);
            destination = position;
        }

        if (destination != null) {
            getLaunchIntent().putExtra("geoLaunch", true);
        }
    }

    /**
     * geo:0,0 means "no position given".
     */
    private static boolean isOrigin(String position) {
        String[] parts = position.split(",");
        // position has passed isCoordinate, so both parts exist and parse.
        return Double.parseDouble(parts[0].trim()) == 0 && Double.parseDouble(parts[1].trim()) == 0;
    }
}
