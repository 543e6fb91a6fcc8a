package com.calvalio.CTPM.model.cpp;

import com.calvalio.CTPM.util.FinalizeDispatcher;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Base of everything shown as a cell in the nearby list: routes, ubers, sharing systems and the
 * tutorial cell. The native side builds the subclasses; this class keeps the display data they
 * share.
 */
public class NearbyService implements Serializable {
    private static final long serialVersionUID = 2306357812395475313L;

    /**
     * Services that offer a choice of directions (or products) paged through in the cell.
     */
    public interface DirectionedService {
        List<RouteDirection> getDirections();

        RouteDirection getCurrentDirection();

        int getCurrentDirectionIndex();
    }

    /**
     * Handle of the c++ object. Transient, so a deserialized copy carries 0 and never releases
     * anything; {@link #getIdRef()} keeps the identity across copies.
     */
    private final transient long _ref;
    /**
     * The native handle as an identifier: it is serialized, so a copy sent to the widget or the
     * watch can still name the service it came from.
     */
    private long idRef;
    private long _freshness;
    private boolean showSubways;
    /**
     * Minimum height of the cell, in sp.
     */
    private int cellHeight = 80;
    private int epsilon;
    private int clusterKey;
    private int clusterId;
    private int productIndex;
    private int zIndex;
    private int clusterDimension;
    private float maxVisibleEpsilon;
    private boolean useWhiteTextColor;

    // Services built without colours (the ubers) are drawn black, with white text unless the
    // native side asks otherwise.
    protected int color = 0xFF000000;
    protected int textColor = 0xFFFFFFFF;
    protected int pathColor = 0xFF000000;
    protected int actionRowColor = 0xFF000000;
    protected int topGlossColor = 0xFF000000;
    protected int bottomGlossColor = 0xFF000000;

    private boolean favorite;
    // UI state of the cell, kept on the item so it survives recycling
    private boolean openMenu;
    private int position = -1;

    /**
     * A copy built here has no native object. The handle stays 0, so finalize releases nothing,
     * and idRef stays 0 unless the deserializer fills it in.
     */
    public NearbyService() {
        this._ref = 0;
    }

    /**
     * Constructor used by the subclasses built by the native side.
     *
     * @param _ref the reference of the c++ object
     * @param _freshness the freshness of the data being provided
     * @param showSubways whether subway lines are shown around this service
     * @param cellHeight minimum cell height in sp
     * @param epsilon the minimum epsilon at which the service should be displayed
     * @param useWhiteTextColor whether text is drawn white over the service colour
     */
    public NearbyService(long _ref, long _freshness, boolean showSubways, int cellHeight, int epsilon,
            int clusterKey, int clusterId, int productIndex, int zIndex, int clusterDimension,
            float maxVisibleEpsilon, boolean useWhiteTextColor) {
        this._ref = _ref;
        // The identity is copied out of the transient handle so that it survives serialization;
        // equals and hashCode rely on it.
        this.idRef = _ref;
        this._freshness = _freshness;
        this.showSubways = showSubways;
        this.cellHeight = cellHeight;
        this.epsilon = epsilon;
        this.clusterKey = clusterKey;
        this.clusterId = clusterId;
        this.productIndex = productIndex;
        this.zIndex = zIndex;
        this.clusterDimension = clusterDimension;
        this.maxVisibleEpsilon = maxVisibleEpsilon;
        this.useWhiteTextColor = useWhiteTextColor;
        // Subclasses that receive explicit colours, such as NearbySimpleItems, assign textColor
        // after this call and override this value.
        this.textColor = useWhiteTextColor ? 0xFFFFFFFF : 0xFF000000;
    }

    public long get_ref() {
        return _ref;
    }

    public long getIdRef() {
        return idRef;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public boolean isUseWhiteTextColor() {
        return useWhiteTextColor;
    }

    public int getColor() {
        return color;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getPathColor() {
        return pathColor;
    }

    public int getActionRowColor() {
        return actionRowColor;
    }

    public int getTopGlossColor() {
        return topGlossColor;
    }

    public int getBottomGlossColor() {
        return bottomGlossColor;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isOpenMenu() {
        return openMenu;
    }

    public void setOpenMenu(boolean openMenu) {
        this.openMenu = openMenu;
    }

    /**
     * Adapter position of the cell the service was last bound to, -1 before that.
     */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /**
     * Whether the header shows the alert icon; plain services have no alerts.
     */
    public boolean shouldShowAlertIcon() {
        return false;
    }

    /**
     * Subclasses override this so that equality stays symmetric. An object only equals one whose
     * canEqual accepts it back, which keeps a plain service from matching a subclass with the same
     * idRef.
     */
    public boolean canEqual(Object o) {
        return o instanceof NearbyService;
    }

    /**
     * Two copies are the same service when they come from the same c++ object.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof NearbyService)) {
            return false;
        }
        NearbyService other = (NearbyService) o;
        // Both checks are needed. Testing instanceof alone would let a base service equal a
        // subclass instance, while the subclass's own equals says otherwise.
        return other.canEqual(this) && idRef == other.idRef;
    }

    @Override
    public int hashCode() {
        // This folds the 64-bit id into an int. For example, idRef 0x100000002 gives 1 ^
        // 0x100000002, which truncates to 3, so the hash is 62. Equal ids always give equal
        // hashes.
        return 59 + (int) (idRef >>> 32 ^ idRef);
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Only an instance that still holds a native handle releases it. Copies carrying 0
            // skip the call, so one c++ object is never released by them.
            if (_ref != 0) FinalizeDispatcher.dispatchFinalize(_ref);
        } finally {
            // This runs even if the dispatch throws, so the superclass finalizer is never skipped.
            super.finalize();
        }
    }

    /**
     * Gson gives no type tag for the services of a nearby result sent to the watch; the subclass is
     * recognised by the fields only it has.
     */
    public static class Deserializer implements JsonDeserializer<NearbyService> {
        @Override
        public NearbyService deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // JSON null, arrays and primitives become a null service instead of a parse error.
            if (json == null || !json.isJsonObject()) {
                return null;
            }
            JsonObject object = json.getAsJsonObject();
            Class<? extends NearbyService> type;
            // The order matters. An object carrying more than one of these keys takes the first
            // match, so a route is recognised before a sharing system or an uber.
            if (object.has("globalRouteID")) {
                type = NearbyRoute.class;
            } else if (object.has("sharingSystemId")) {
                type = NearbySimpleItems.class;
            } else if (object.has("directions")) {
                type = NearbyUber.class;
            } else {
                // Anything without a recognised key falls back to the tutorial, including an empty
                // object.
                type = NearbyTutorial.class;
            }
            return context.deserialize(json, type);
        }
    }
}
