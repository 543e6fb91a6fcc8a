/*
 * Java side of a natively run ride. The constructor passes the trip plan handle, a context code,
 * an optional destination handle and an Observer to the native init, and the Observer's methods
 * take this package's view models. Public wrappers keep the Java fields in step, setting
 * isStarted, walkDuration or destination before calling the private native method. Object
 * arguments are reduced to their native handles, which is why each wrapper has a same-named
 * overload taking a long.
 */
package com.calvalio.CTPM.model.cpp.riding;

import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Stop;

import java.io.Serializable;

public class TransitRide implements Serializable {
    public static final int SHOULD_SHOW_GO_THRESHOLD_METER = 1500;
    /**
     * These are values for the context field, which is also the context argument passed to init.
     */
    public static final int ROUTE_MAP_CONTEXT = 2;
    public static final int NEARBY_CONTEXT = 0;
    public static final int NEARBY_PLACEMARK_CONTEXT = 1;
    public static final int SCHEDULE_VIEW_CONTEXT = 3;
    public static final int TRIP_PLAN_CONTEXT = 4;
    private static final long serialVersionUID = 4808002786902843742L;

    public interface Observer {
        void onMapRegionViewModelChanged(double lowLat, double lowLng, double highLat, double highLng);

        void onMapPlacemarksViewModelChanged(String layerId, PlacemarkViewModel[] placemarks);

        void onMapViewModelChanged(MapViewModel mapViewModel);

        void onListViewModelChanged(ListViewModel listViewModel);

        void onHeaderViewModelChanged(HeaderViewModel headerViewModel);

        void onSummaryViewModelChanged(SummaryViewModel summary);

        void onPresentAlternateRoutes(NearbyRoute[] alternateRide, boolean autoConfirm);

        void onBannerViewModelChanged(BannerViewModel banner);

        void onRideCompleted(int actualDuration);

        void onRideExpired();

        void onDismissAlternateRoutes();
    }

    public TripPlan tripPlan;
    public boolean isStarted;
    public int context;
    public Stop destination;
    /**
     * Stays -1 until setWalkDuration is called.
     */
    public int walkDuration = -1;

    public native void cleanup();

    public native String getState();

    public native void setNetworkConnectionAvailable(boolean networkAvailable);

    public native String getFirstStopName();

    public native boolean isArrivingOrArrivedAtFinalStop();

    public native void forceUpdate();

    private native void init(long tripPlanRef, int context, long distinationRef, Observer observer);

    private native void startRidingMode();

    private native void setInitialWalkDuration(int walkDuration);

    private native void setDestination(long ref);

    public native boolean isStopPredicted();

    public native int getAlarmOffset();

    public native void setAlarmOffset(int alramOffset);

    public native int getEstimatedWalkDuration();

    public native void stopRidingMode();

    private native void confirmRidingRoute(long routeRef);

    private native static void dismissBanner(long bannerViewRef);

    public native void showOverlappingLinesDialog();

    public native static boolean hasActiveRide();

    public native static float getRidePercentage();

    public native static int getRideMinute();

    public native static int getAllRideMinute();

    /**
     * tripPlan must be non-null because its _ref is read; a null destination is sent as handle 0.
     */
    public TransitRide(TripPlan tripPlan, int context, Stop destination, Observer observer) {
        super();
        this.tripPlan = tripPlan;
        this.context = context;
        this.destination = destination;
        long destinationRef = 0;
        if (destination != null) {
            destinationRef = destination.get_ref();
        }
        init(tripPlan._ref, context, destinationRef, observer);
    }


    public void start() {
        // isStarted mirrors the riding mode for Java callers; it is set first, and then the native
        // side is started.
        this.isStarted = true;
        startRidingMode();
    }

    public void stop() {
        this.isStarted = false;
        stopRidingMode();
    }

    public void setWalkDuration(int walkDuration) {
        this.walkDuration = walkDuration;
        setInitialWalkDuration(walkDuration);
    }

    public void setDestination(Stop destination) {
        this.destination = destination;
        // destination must be non-null. The native side receives its handle, while the Java field
        // keeps the Stop itself.
        setDestination(this.destination.get_ref());
    }

    public void confirmRidingRoute(NearbyRoute route) {
        // Passes only the route's handle to the private native overload.
        confirmRidingRoute(route.get_ref());
    }

    public static void dismissBanner(BannerViewModel bannerView) {
        // This is static like its native counterpart, so a banner can be dismissed without a
        // TransitRide instance.
        dismissBanner(bannerView._ref);
    }

}
