package com.calvalio.CTPM.model.cpp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A transit route near the user, with its directions and their next departures. Built by the
 * native side; a few rows of the commute list are also plain routes made in Java with only a mode
 * and a short name.
 */
public class NearbyRoute extends NearbyService implements NearbyService.DirectionedService, Serializable {
    private static final long serialVersionUID = -6140627915376349186L;

    /**
     * When the user gets pushed alerts for the route. Sent to and read from native code by
     * ordinal, so the order must match the native values.
     */
    public enum AlertSubscriptionType {
        NEVER, ALL_TIME, COMMUTE_HOURS
    }

    /**
     * Kind of vehicle, in the order of the GTFS route_type codes the native side passes.
     */
    public enum RouteType {
        TRAM, SUBWAY, TRAIN, BUS, FERRY, CABLE_CAR, GONDOLA, FUNICULAR
    }

    /**
     * Second c++ handle: the recipe the route was built from (its stop pattern and schedules).
     * Transient like the route handle; it is owned by the route, so only the route handle is
     * released.
     */
    private final transient long _recipeRef;

    private int feedID;
    private int globalRouteID;
    private String name;
    private String shortName;
    private String longName;
    private String navigationName;
    private String mode;
    private String networks;
    private RouteType type;
    private String imageLeft;
    private String imageRight;
    private String vehicleImage;
    private String timeZone;

    /**
     * Starts empty, so a route made in Java never returns null from getDirections.
     */
    private List<RouteDirection> directions = new ArrayList<>();
    /**
     * May lie outside the list; getCurrentDirection falls back to 0 then.
     */
    private int currentDirectionIndex = 0;

    private int alertsCount;
    private boolean smallText;
    private boolean supportAlerts;
    private boolean supportLive;
    private boolean downtimeAlerts;
    private boolean warningAlerts;

    public NearbyRoute() {
        super();
        // A route made in Java has no recipe handle.
        this._recipeRef = 0;
    }

    /**
     * Constructor for a NearbyRoute, called by the native side.
     *
     * @param _ref the reference of the c++ object
     * @param _recipeRef the reference of the c++ recipe of the route
     * @param _freshness the freshness of the data being provided
     * @param type GTFS route type code, see {@link RouteType}
     * @param directions the directions of the route
     * @param currentDirectionIndex current selected index in {@link #directions}
     */
    public NearbyRoute(long _ref, long _recipeRef, long _freshness, int feedID, int globalRouteID,
            String name, String shortName, String longName, String navigationName, String mode,
            String networks, int type, String imageLeft, String imageRight, String vehicleImage,
            String timeZone, int color, int textColor, int pathColor, int actionRowColor,
            int topGlossColor, int bottomGlossColor, RouteDirection[] directions,
            int currentDirectionIndex, int alertsCount, boolean favorite, boolean smallText,
            boolean supportAlerts, boolean supportLive, boolean useWhiteTextColor,
            boolean downtimeAlerts, boolean warningAlerts, int cellHeight, int epsilon,
            int clusterKey, int clusterId, int clusterDimension, int zIndex,
            float maxVisibleEpsilon, boolean showSubways) {
        super(_ref, _freshness, showSubways, cellHeight, epsilon, clusterKey, clusterId, 0, zIndex,
                clusterDimension, maxVisibleEpsilon, useWhiteTextColor);
        this._recipeRef = _recipeRef;
        this.feedID = feedID;
        this.globalRouteID = globalRouteID;
        this.name = name;
        this.shortName = shortName;
        this.longName = longName;
        this.navigationName = navigationName;
        this.mode = mode;
        this.networks = networks;
        // An unknown type code leaves the type null.
        this.type = type >= 0 && type < RouteType.values().length ? RouteType.values()[type] : null;
        this.imageLeft = imageLeft;
        this.imageRight = imageRight;
        this.vehicleImage = vehicleImage;
        this.timeZone = timeZone;
        this.color = color;
        this.textColor = textColor;
        this.pathColor = pathColor;
        this.actionRowColor = actionRowColor;
        this.topGlossColor = topGlossColor;
        this.bottomGlossColor = bottomGlossColor;
        // The array is copied into the route's own list; null leaves the list empty.
        if (directions != null) {
            for (RouteDirection direction : directions) {
                this.directions.add(direction);
            }
        }
        // Not checked here; getCurrentDirection falls back to 0 when it is out of range.
        this.currentDirectionIndex = currentDirectionIndex;
        this.alertsCount = alertsCount;
        // Calls super.setFavorite so that building the route does not call back into native code.
        super.setFavorite(favorite);
        this.smallText = smallText;
        this.supportAlerts = supportAlerts;
        this.supportLive = supportLive;
        this.downtimeAlerts = downtimeAlerts;
        this.warningAlerts = warningAlerts;
    }

    /**
     * Builds the Java object for a c++ route handle, for example the route of a riding leg.
     */
    public static NearbyRoute fromCppRef(long ref) {
        return createFromCppRef(ref);
    }

    public long get_recipeRef() {
        return _recipeRef;
    }

    public int getFeedID() {
        return feedID;
    }

    public int getGlobalRouteID() {
        return globalRouteID;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getLongName() {
        return longName;
    }

    public String getNavigationName() {
        return navigationName;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Mode counts in equals and hashCode, so changing it on a route held in a hash set or map
     * loses the route there.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getNetworks() {
        return networks;
    }

    public RouteType getType() {
        return type;
    }

    public String getImageLeft() {
        return imageLeft;
    }

    public String getImageRight() {
        return imageRight;
    }

    public String getVehicleImage() {
        return vehicleImage;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public int getAlertsCount() {
        return alertsCount;
    }

    public boolean isSmallText() {
        return smallText;
    }

    public boolean isSupportAlerts() {
        return supportAlerts;
    }

    public boolean isSupportLive() {
        return supportLive;
    }

    public boolean isDowntimeAlerts() {
        return downtimeAlerts;
    }

    public boolean isWarningAlerts() {
        return warningAlerts;
    }

    /**
     * The icon shows when the route has alerts the user can open.
     */
    @Override
    public boolean shouldShowAlertIcon() {
        // Without alert support no icon shows: supportAlerts false with 3 alerts gives false.
        return supportAlerts && (alertsCount > 0 || warningAlerts || downtimeAlerts);
    }

    @Override
    public List<RouteDirection> getDirections() {
        return directions;
    }

    @Override
    public int getCurrentDirectionIndex() {
        return currentDirectionIndex;
    }

    @Override
    public RouteDirection getCurrentDirection() {
        // An empty list yields null; an index past the end falls back to the first direction.
        if (directions.size() == 0) {
            return null;
        }
        // Resets the field itself, so a stale index is corrected once: index 2 with 2 directions
        // becomes 0.
        if (currentDirectionIndex >= directions.size() || currentDirectionIndex < 0) {
            currentDirectionIndex = 0;
        }
        return directions.get(currentDirectionIndex);
    }

    /**
     * Selects another direction, on the c++ object as well, and takes over the directions it
     * returns (their departures are computed for the new selection).
     *
     * @param index index of the new direction in {@link #getDirections()}
     */
    public void changeDirection(int index) {
        // A route whose handle is 0 skips the native call. The native call returns another route
        // object, from which only the index and the directions are taken.
        NearbyRoute route = get_ref() != 0 ? changeDirection(get_ref(), index) : null;
        if (route != null) {
            currentDirectionIndex = route.currentDirectionIndex;
            // The list is taken as it is, not copied.
            directions = route.directions;
        } else if (index >= 0 && index < directions.size()) {
            currentDirectionIndex = index;
        }
    }

    /**
     * Sets the favorite status of the route, on the c++ object as well
     *
     * @param isFavorite the new favorite status
     */
    @Override
    public void setFavorite(boolean isFavorite) {
        // The native object is updated before the Java field.
        if (get_ref() != 0) {
            setFavorite(get_ref(), isFavorite);
        }
        super.setFavorite(isFavorite);
    }

    /**
     * canEqual keeps equals symmetric when a subclass narrows what it equals.
     */
    @Override
    public boolean canEqual(Object o) {
        return o instanceof NearbyRoute;
    }

    /**
     * Routes are the same route when feed and global route id match, whatever the departures.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NearbyRoute)) {
            return false;
        }
        NearbyRoute other = (NearbyRoute) o;
        if (!other.canEqual(this)) {
            return false;
        }
        // The name, the directions and the favorite status do not count.
        if (feedID != other.feedID || globalRouteID != other.globalRouteID) {
            return false;
        }
        return mode == null ? other.mode == null : mode.equals(other.mode);
    }

    @Override
    public int hashCode() {
        // Must use the same fields as equals; 59 and 43 (the latter for a null mode) follow
        // Lombok's scheme.
        int result = 59 + feedID;
        result = result * 59 + globalRouteID;
        return result * 59 + (mode == null ? 43 : mode.hashCode());
    }

    @Override
    public String toString() {
        return "NearbyRoute(feedID=" + feedID + ", globalRouteID=" + globalRouteID + ", name=" + name
                + ", currentDirectionIndex=" + currentDirectionIndex + ")";
    }

    private static native NearbyRoute createFromCppRef(long ref);

    /**
     * Takes the handle as an argument; the callers pass get_ref() only when it is not 0.
     */
    private native NearbyRoute changeDirection(long _ref, int index);

    private native void setFavorite(long _ref, boolean isFavorite);
}
