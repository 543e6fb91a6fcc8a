/*
 * Holds one place for suggestions and favorites: its coordinates, address parts, feed and route
 * ids, and a LocationType and FavoriteType that classify it. The class turns these into display
 * text (getTitle, getSubtitle), a transit directions URI, and Android and Maps location objects.
 * compareTo sorts by favorite priority, then location priority, then match probability.
 * equalsPlacemark treats two places as the same when their types match and they lie under 50
 * distance units apart. A stop reference is kept out of serialization and is passed to
 * FinalizeDispatcher when the object is finalized.
 */
package com.calvalio.CTPM.model.cpp;

import android.location.Location;
import android.net.Uri;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.FinalizeDispatcher;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.resources.AppResources;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class Placemark implements Serializable, Comparable<Placemark> {
    /**
     * A fixed value lets serialized Placemarks keep reading back after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = 1150160672165797348L;
    /**
     * Starts at -1 rather than 0, as feedId and routeId do.
     */
    @Getter
    @Setter
    private int id = -1;
    @Getter
    @Setter
    private String name = "";
    @Getter
    @Setter
    private String favoriteName;
    @Getter
    @Setter
    private String currentFavoriteName;
    @Getter
    @Setter
    private double latitude;
    @Getter
    @Setter
    private double longitude;
    @Getter
    @Setter
    private String address;
    @Getter
    @Setter
    private String locality;
    @Getter
    @Setter
    private String subLocality;
    @Getter
    @Setter
    private String country;
    @Getter
    @Setter
    private String countryCode;
    @Getter
    @Setter
    private int feedId = -1;
    @Getter
    @Setter
    private int routeId = -1;
    @Getter
    @Setter
    private float matchProbability;
    @Getter
    @Setter
    private boolean useAllRouteImage;
    @Getter
    @Setter
    private String image;
    @Getter
    @Setter
    private String googleReference;
    @Getter
    @Setter
    private String routesRepresentation;
    /**
     * Starts as NONE. compareTo calls getPriority on this value, so it must not be set to null.
     */
    @Getter
    @Setter
    private FavoriteType favoriteType = FavoriteType.NONE;
    @Getter
    @Setter
    private LocationType locationType = LocationType.UNKNOWN;
    @Getter
    @Setter
    private boolean matchStopCode;
    @Getter
    @Setter
    private boolean stopSuggestion;
    @Getter
    @Setter
    private String stopCode;
    @Getter
    @Setter
    private long eventStartTime;
    /**
     * Because this field is transient, a deserialized copy reads 0, so its finalize dispatches
     * nothing.
     */
    @Getter
    @Setter
    private transient long _stopRef;

    public Placemark(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * The two index arguments are enum ordinals. An index out of range throws
     * ArrayIndexOutOfBoundsException, and reordering either enum changes what stored indices mean.
     * currentFavoriteName, googleReference, stopSuggestion and eventStartTime are not set here.
     */
    public Placemark(int id, String name, String favoriteName, String address, String locality, String subLocality, String country, String countryCode, double latitude, double longitude, int feedId, int routeId, float matchProbability, boolean useAllRouteImage, String image, int locationTypeIdx, int favoriteTypeIdx, boolean matchStopCode, String stopCode, String routesRepresentation, long stopRef) {
        this.id = id;
        this.name = name;
        this.favoriteName = favoriteName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.address = address;
        this.locality = locality;
        this.subLocality = subLocality;
        this.country = country;
        this.countryCode = countryCode;
        this.feedId = feedId;
        this.routeId = routeId;
        this.matchProbability = matchProbability;
        this.useAllRouteImage = useAllRouteImage;
        this.image = image;

        // A value is stored only when NumberFormatUtils.isEmpty rejects it. Otherwise the field
        // keeps its default of null.
        if (!NumberFormatUtils.isEmpty(routesRepresentation)) {
            this.routesRepresentation = routesRepresentation;
        }

        this.locationType = LocationType.values()[locationTypeIdx];
        this.favoriteType = FavoriteType.values()[favoriteTypeIdx];
        this.matchStopCode = matchStopCode;
        this.stopCode = stopCode;
        this._stopRef = stopRef;
    }

    public Placemark(LocationType locationType, String name) {
        this.locationType = locationType;
        this.name = name;
    }

    public Placemark(String name, double latitude, double longitude) {
        this(latitude, longitude);
        this.name = name;
    }

    /**
     * Passes 0 as the stop reference, so the copy does not dispatch the source's reference when it
     * is finalized. Fields the full constructor skips, such as currentFavoriteName, are not
     * copied.
     */
    public Placemark(Placemark  placemark) {
        this(placemark.id, placemark.name, placemark.favoriteName, placemark.address, placemark.locality, placemark.subLocality,
                placemark.country, placemark.countryCode, placemark.latitude, placemark.longitude, placemark.feedId,
                placemark.routeId, placemark.matchProbability, placemark.useAllRouteImage, placemark.image, placemark.locationType.ordinal(),
                placemark.favoriteType.ordinal(), placemark.matchStopCode, placemark.stopCode, placemark.routesRepresentation, 0);
    }

    /**
     * Picks the first non-empty value in this order: currentFavoriteName, then favoriteName, then
     * name. name may still be empty or null.
     */
    public String getTitle() {
        if (!NumberFormatUtils.isEmpty(currentFavoriteName)) {
            return currentFavoriteName;
        } else if (!NumberFormatUtils.isEmpty(favoriteName)) {
            return favoriteName;
        }

        return name;
    }

    /**
     * For REAL and CLIPBOARD places the address is returned as is, even when it is null. The
     * distance is computed before that check in every case.
     */
    public CharSequence getSubtitle(LatLng latLng) {
        double distance = DistanceUtils.distanceBetween(getLatLng(), latLng);
        if (locationType == LocationType.REAL || locationType == LocationType.CLIPBOARD) {
            return address;
        } else {
            StringBuilder sb = new StringBuilder();
            // Only nearby places use the detailed parts. For example, a non-favorite 5000 units
            // away whose address equals its name and whose subLocality is "Downtown" gets
            // "Downtown".
            if (distance < 20000) {
                if (favoriteType != FavoriteType.NONE) {
                    sb.append(address);
                } else if (address == null || address.equals(name)) {

                    // locality is skipped when the name already contains it, so the subtitle does
                    // not repeat the title.
                    if (subLocality != null && !subLocality.isEmpty()) {
                        sb.append(subLocality);
                    } else if (locality != null && !locality.isEmpty() && !name.contains(locality)) {
                        sb.append(locality);
                    }
                } else {
                    sb.append(address);
                }
            }
            // This applies to far places, or when nothing was appended above. With locality
            // "Springfield", a non-empty address and countryCode "US", the result is "Springfield,
            // US". Otherwise the country is used.
            if (sb.length() == 0) {
                if (locality != null && !locality.isEmpty() && address != null && !address.isEmpty()) {
                    sb.append(locality);
                    if (countryCode != null && !countryCode.isEmpty()) {
                        if (sb.length() > 0) sb.append(", ");
                        sb.append(countryCode);
                    }
                } else if (country != null && !country.isEmpty()) {
                    sb.append(country);
                }
            }
            // This is the last fallback. If the address is also empty, an empty string is
            // returned.
            if (sb.length() == 0 && address != null && !address.isEmpty()) {
                sb.append(address);
            }
            return sb.toString();
        }
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }

    /**
     * A new Location is built on every call. Only latitude and longitude are set, under the
     * provider name "Transit".
     */
    public Location getLocation() {
        Location loc = new Location("Transit");

        loc.setLatitude(latitude);
        loc.setLongitude(longitude);

        return loc;
    }

    public String getDirectionToUri() {
        String myLoc = "myl";
        String to = Uri.encode(!NumberFormatUtils.isEmpty(favoriteName) ? favoriteName : name);
        to += "@" + latitude + "," + longitude;

        return "transit://directions?from=" + myLoc + "&to=" + to;
    }

    /**
     * A lower priority sorts first, so a HOME favorite (10) comes before a NONE place (110). When
     * both types tie, the place with the higher matchProbability comes first.
     */
    @Override
    public int compareTo(Placemark another) {
        if (favoriteType != another.favoriteType) {
            return favoriteType.getPriority() - another.favoriteType.getPriority();
        } else if (locationType != another.locationType) {
            return locationType.getPriority() - another.locationType.getPriority();
        } else if (matchProbability < another.matchProbability) {
            return 1;
        } else if (matchProbability > another.matchProbability) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Returns false for a null place, a place at exactly 0,0, or a TITLE entry. Otherwise both
     * type fields must match, and the places must lie under 50 units apart according to
     * DistanceUtils.
     */
    public boolean equalsPlacemark(Placemark p) {
        if (p == null) {
            return false;
        } else if ((p.latitude == 0 && p.longitude == 0) || p.locationType == LocationType.TITLE) {
            return false;
        } else if (p.locationType == locationType && p.favoriteType == favoriteType) {
            float distance = DistanceUtils.distanceBetween(p.getLatLng(), getLatLng());
            return distance < 50;
        } else {
            return false;
        }
    }

    /**
     * compareTo uses these priorities, with lower values sorting first. Several constants share a
     * value; for example, REAL and SIMULATED are both 200. The full constructor looks these
     * constants up by ordinal, so their declaration order matters.
     */
    public enum LocationType {
        SEARCH(600),
        REAL(200),
        SIMULATED(200),
        CONTACT(300),
        RECENT(300),
        START(0),
        END(0),
        CLIPBOARD(400),
        CALENDAR(400),
        SEARCH_PLACEHOLDER(1500),
        UNKNOWN(1000),
        FAVORITE(300),
        ALL_ROUTE(100),
        STOP_STATION(500),
        TITLE(0),
        GOOGLE_RESULT(600),
        ROUTE(50);

        private final int priority;

        LocationType(int priority) {
            this.priority = priority;
        }

        public int getPriority() {
            return priority;
        }
    }

    /**
     * Lombok generates getters for priority, iconId and gutterIconId. NONE has priority 110, above
     * every named favorite, so non-favorites sort last. Its icon ids are 0.
     */
    @Getter
    public enum FavoriteType {
        NONE(110, 0, 0),
        HOME(10, AppResources.Drawables.favorite_location_1, AppResources.Drawables.suggestion_favorite_1),
        WORK(20, AppResources.Drawables.favorite_location_2, AppResources.Drawables.suggestion_favorite_2),
        School(30, AppResources.Drawables.favorite_location_3, AppResources.Drawables.suggestion_favorite_3),
        Gym(40, AppResources.Drawables.favorite_location_4, AppResources.Drawables.suggestion_favorite_4),
        Worship(50, AppResources.Drawables.favorite_location_5, AppResources.Drawables.suggestion_favorite_5),
        Couch(60, AppResources.Drawables.favorite_location_6, AppResources.Drawables.suggestion_favorite_6),
        Star(70, AppResources.Drawables.favorite_location_7, AppResources.Drawables.suggestion_favorite_7),
        Heart(80, AppResources.Drawables.favorite_location_8, AppResources.Drawables.suggestion_favorite_8),
        Burger(90, AppResources.Drawables.favorite_location_9, AppResources.Drawables.suggestion_favorite_9),
        Bear(100, AppResources.Drawables.favorite_location_10, AppResources.Drawables.suggestion_favorite_10);

        private final int priority;
        private final int iconId;
        private final int gutterIconId;

        FavoriteType(int priority, int iconId, int gutterIconId) {
            this.priority = priority;
            this.iconId = iconId;
            this.gutterIconId = gutterIconId;
        }

        /**
         * Returns a string resource id, not the constant's name. HOME and WORK have their own
         * strings, and every other constant shares the generic favorite string.
         */
        public int getName() {
            return this == HOME ? AppResources.Strings.home : this == WORK ? AppResources.Strings.work : AppResources.Strings.favorite;
        }
    }

    /**
     * The reference is dispatched only when it is non-zero. super.finalize sits in finally, so it
     * runs even if the dispatch throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (_stopRef != 0) {
                FinalizeDispatcher.dispatchFinalize(_stopRef);
            }
        } finally {
            super.finalize();
        }
    }
}
