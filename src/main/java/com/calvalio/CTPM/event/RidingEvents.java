/*
 * Defines events for the riding screens. Most classes wrap one view model for a part of the
 * screen, such as the banner, summary, list, map, header or action. Others carry titled
 * placemarks, progress, a route selection, loaded nearby routes, or map bounds. Five empty classes
 * mark changes in ride state by type alone.
 */
package com.calvalio.CTPM.event;

import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.model.cpp.riding.ActionViewModel;
import com.calvalio.CTPM.model.cpp.riding.BannerViewModel;
import com.calvalio.CTPM.model.cpp.riding.HeaderViewModel;
import com.calvalio.CTPM.model.cpp.riding.ListViewModel;
import com.calvalio.CTPM.model.cpp.riding.MapViewModel;
import com.calvalio.CTPM.model.cpp.riding.PlacemarkViewModel;
import com.calvalio.CTPM.model.cpp.riding.SummaryViewModel;

/**
 * A collection of riding events.
 */
public class RidingEvents {

    public static class BannerViewModelEvent {
        public final BannerViewModel viewModel;

        public BannerViewModelEvent(BannerViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    public static class SummaryViewModelEvent {
        public final SummaryViewModel viewModel;

        public SummaryViewModelEvent(SummaryViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    public static class ListViewModelEvent {
        public final ListViewModel viewModel;

        public ListViewModelEvent(ListViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    public static class MapViewModelEvent {
        public final MapViewModel viewModel;

        public MapViewModelEvent(MapViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    public static class PlacemarksEvent {
        public final String title;
        public final PlacemarkViewModel[] placemarks;

        public PlacemarksEvent(String title, PlacemarkViewModel[] placemarks) {
            this.title = title;
            this.placemarks = placemarks;
        }
    }

    public static class HeaderViewModelEvent {
        public final HeaderViewModel viewModel;

        public HeaderViewModelEvent(HeaderViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    /**
     * Unlike the other view model events, this one keeps its view model in a field that is not
     * final, so a receiver can replace it.
     */
    public static class ActionViewModelEvent {
        public ActionViewModel viewModel;

        public ActionViewModelEvent(ActionViewModel viewModel) {
            this.viewModel = viewModel;
        }
    }

    public static class RidingDone {}
    public static class RidingResumed {}
    public static class RidingStopped {}
    public static class RidingPaused {}
    public static class RidingCancelled {}

    /**
     * Progress is a plain int with no range check, and the field can be reassigned after
     * construction.
     */
    public static class RidingProgress {
        public int progress;

        public RidingProgress(int progress) {
            this.progress = progress;
        }
    }

    public static class RouteSelection {
        public NearbyRoute route;
        public Stop stop;
        public ScheduleItem scheduleItem;

        /**
         * Each of the first two constructors calls the route-only one and then sets one more
         * field. A selection built this way has either a stop or a schedule item, and the other
         * stays null.
         */
        public RouteSelection(NearbyRoute route, Stop stop) { this(route); this.stop = stop; }
        public RouteSelection(NearbyRoute route, ScheduleItem scheduleItem) { this(route); this.scheduleItem = scheduleItem; }
        public RouteSelection(NearbyRoute route) { this.route = route; }
    }

    /**
     * Routes and the complete flag are stored exactly as the sender passes them; the class does
     * not check one against the other.
     */
    public static class NearbyRoutesLoaded {
        public NearbyRoute[] routes;
        public boolean complete;

        public NearbyRoutesLoaded(NearbyRoute[] routes, boolean complete) {
            this.routes = routes;
            this.complete = complete;
        }
    }

    /**
     * Bounds are the minimum and maximum latitude and longitude. The constructor stores them in
     * argument order without checking that each minimum is below its maximum.
     */
    public static class BoundsChanged {
        public final double minLat;
        public final double minLng;
        public final double maxLat;
        public final double maxLng;

        public BoundsChanged(double minLat, double minLng, double maxLat, double maxLng) {
            this.minLat = minLat;
            this.minLng = minLng;
            this.maxLat = maxLat;
            this.maxLng = maxLng;
        }
    }
}
