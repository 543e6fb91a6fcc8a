// Stand-in for the geocoding client library: com.geocoding.api.PlacesGeocoder (not served by any registry).
package com.geocoding.api;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Geocodes text against the places shipped beside it ({@link KnownPlaces}) instead of a server.
 * A place matches when every word of the query starts a word of its name or address (accents
 * and case do not matter). As with the server's bounds parameter, the bounds bias the results:
 * places inside them come first; then closer matches (more whole words) come first.
 */
public class PlacesGeocoder {
    private double south = Double.NaN;
    private double west;
    private double north;
    private double east;

    public PlacesGeocoder() {
    }

    /** Whether the request comes from a device with a location sensor; the stand-in does not ask. */
    public void setSensor(boolean sensor) {
    }

    public void setBounds(double south, double west, double north, double east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }

    /**
     * @return the matching places, best first; empty when none match
     * @throws IllegalArgumentException for empty text
     */
    public List<GeoPoint> geocode(String address) {
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalArgumentException("address must not be empty");
        }
        String[] query = words(address);
        List<Object[]> matches = new ArrayList<>();
        List<int[]> ranks = new ArrayList<>();
        for (Object[] place : KnownPlaces.PLACES) {
            String[] placeWords = words(place[0] + " " + place[1] + " " + place[2] + " " + place[3] + " " + place[4] + " " + place[5]);
            int whole = 0;
            boolean all = true;
            for (String q : query) {
                boolean found = false;
                boolean exact = false;
                for (String w : placeWords) {
                    if (w.startsWith(q)) {
                        found = true;
                        exact |= w.equals(q);
                    }
                }
                if (!found) {
                    all = false;
                    break;
                }
                if (exact) {
                    whole++;
                }
            }
            if (all && query.length > 0) {
                int inside = inBounds((Double) place[6], (Double) place[7]) ? 1 : 0;
                int at = 0;
                while (at < ranks.size() && (ranks.get(at)[0] > inside || ranks.get(at)[0] == inside && ranks.get(at)[1] >= whole)) {
                    at++;
                }
                ranks.add(at, new int[]{inside, whole});
                matches.add(at, place);
            }
        }
        List<GeoPoint> result = new ArrayList<>();
        for (Object[] place : matches) {
            result.add(toPoint(place));
        }
        return result;
    }

    private boolean inBounds(double lat, double lng) {
        if (Double.isNaN(south)) {
            return false;
        }
        boolean lngInside = west <= east ? (west <= lng && lng <= east) : (west <= lng || lng <= east);
        return south <= lat && lat <= north && lngInside;
    }

    private static GeoPoint toPoint(Object[] place) {
        String number = (String) place[1];
        String route = (String) place[2];
        String subLocality = (String) place[3];
        String locality = (String) place[4];
        String postalCode = (String) place[5];
        String formatted = number + " " + route + ", " + locality + ", " + KnownPlaces.REGION + " " + postalCode + ", " + KnownPlaces.COUNTRY;
        return new GeoPoint((Double) place[6], (Double) place[7], formatted, number, route, subLocality, locality,
                postalCode, KnownPlaces.COUNTRY, KnownPlaces.COUNTRY_CODE);
    }

    private static String[] words(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
        String trimmed = plain.replaceAll("[^a-z0-9]+", " ").trim();
        return trimmed.isEmpty() ? new String[0] : trimmed.split(" ");
    }
}
