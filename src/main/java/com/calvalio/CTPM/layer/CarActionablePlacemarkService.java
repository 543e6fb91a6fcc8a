/*
 * Handles car-sharing placemarks that can be reserved. It loads placemarks in the background,
 * builds a bottom sheet of reserve, cancel and local actions, and runs reservation calls through
 * AsyncTasks. Subclasses supply fetchPlacemarks, reserveRemote and cancelRemote, which run off the
 * main thread. Their results come back in onPostExecute, where the placemark's model and
 * annotation are changed and each registered ActionListener is told. A successful reservation adds
 * a "-reserved" icon suffix, the RESERVE layout and an expiry subtitle, and a cancel removes them
 * again.
 */
package com.calvalio.CTPM.layer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.data.car2go.Car2GoDataSource;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.stats.StatsTracker;

import java.util.List;

public abstract class CarActionablePlacemarkService extends SharingLayer {
    public CarActionablePlacemarkService(Context context, String id) {
        super(context, id);
    }

    @Override
    public boolean acceptsPlacemark(final MapLayer layer, MapLayerPlacemark placemark) {
        // A placemark is accepted only on a non-cached layer, and a reserved one only when this
        // service is reservable. For example, a reserved car on a live layer is rejected when
        // isReservable returns false.
        return (!placemark.getModelInfo().isReserved() || isReservable()) && !layer.isCached();
    }

    @Override
    public void showLayer(final MapLayer layer) {
        // Nothing loads until the user is signed in for this layer.
        if (isSignedIn(layer)) {
            // Sign-in stats are sent whenever the per-layer login_sent_ flag is false in
            // preferences.
            if (!super.getPreferences().getBoolean("login_sent_" + layer.getId(), false)) {
                StatsTracker.getInstance(super.getContext()).trackEvent(layer, null, "sign-in-attempt", null);
                StatsTracker.getInstance(super.getContext()).trackEvent(layer, null, "sign-in-successful", getServiceName());
            }

            new AsyncTask<Void, Void, List<MapLayerPlacemark>>() {
                @Override
                protected List<MapLayerPlacemark> doInBackground(Void... params) {
                    // New placemarks reuse the color of the first placemark already on the layer,
                    // or opaque grey when the layer has none.
                    int markerColor = layer.getPlacemarks().size() > 0 ? layer.getPlacemarks().get(0).getAnnotationInfo().getColor() : 0xFFBABABA;
                    return fetchPlacemarks(markerColor);
                }

                protected void onPostExecute(List<MapLayerPlacemark> placemarkAndUrl) {
                    deliverPlacemarks(placemarkAndUrl);
                }

                protected void deliverPlacemarks(List<MapLayerPlacemark> placemarks) {
                    // A null list is still passed to the listeners; only the parent linking is
                    // skipped.
                    if (placemarks != null) {
                        for (MapLayerPlacemark car : placemarks) {
                            car.setParent(layer);
                        }
                    }

                    for (ActionListener l : getListeners()) {
                        l.onPlacemarksLoaded(layer, placemarks);
                    }
                }
            }.execute();
        }
    }

    @Override
    public void showActionSheet(Activity activity, final MapLayer layer, final MapLayerPlacemark placemark, final com.google.android.gms.maps.model.Marker fromMarker) {
        TransitActivity transitActivity = ((TransitActivity) activity);
        com.cocosw.bottomsheet.BottomSheet.Builder builder = new com.cocosw.bottomsheet.BottomSheet.Builder(activity);

        // A reserved car offers only cancellation, and only when the service is reservable.
        // Otherwise the sheet gets no action items.
        if (placemark.getModelInfo().isReserved()) {
            if (isReservable()) {
                builder.sheet(R.id.cancel_car, R.string.cancel_reservation);
            }
        } else {
            for (MapLayerAction action : placemark.getModelInfo().getActions()) {
                // Local actions get a freshly generated menu id each time the sheet opens, and the
                // default case of the click listener matches that id. A valid "book" action that
                // is not handled locally maps to the fixed reserve item instead.
                if (canHandleLocally(action, (TransitActivity) activity, placemark, layer)) {
                    action.setMenuId(generateViewId());
                    builder.sheet(action.getMenuId(), action.getTitle());
                } else if (action.isValid(transitActivity, transitActivity.getUserLocation(), placemark.getPosition(), this, layer) && "book".equalsIgnoreCase(action.getId())) {
                    builder.sheet(R.id.reserve_car, action.getTitle());
                }
            }
        }

        builder.listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case R.id.reserve_car:
                        reserve(layer, placemark);
                        break;

                    case R.id.cancel_car:
                        cancelReservation(layer, placemark);
                        break;

                    case R.id.open_car2go:
                        ((Car2GoDataSource) CarActionablePlacemarkService.this).openCar2Go(placemark);
                        break;

                    default:
                        // Finds the tapped local action by the id assigned above and opens its
                        // first argument as a URL in the web view screen.
                        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
                            if (which == action.getMenuId()) {
                                com.calvalio.CTPM.util.StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_learn_more, layer.getName());
                                StatsTracker.getInstance(getContext()).trackEvent(layer, null, "what-is", getServiceName());

                                Bundle bundle = new Bundle();
                                bundle.putString("url", action.getArgs().get(0));
                                bundle.putString("title", null);
                                org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, bundle));
                                break;
                            }
                        }
                }
            }
        });
        com.cocosw.bottomsheet.BottomSheet sheet = builder.build();
        sheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        sheet.show();
        com.calvalio.CTPM.util.StatsTracker.getInstance(activity).trackEvent(R.string.stats_sharing, R.string.stats_service_show_action_sheet, layer.getName());
    }

    protected abstract List<MapLayerPlacemark> fetchPlacemarks(int markerColor);

    /**
     * When the user is not signed in, signing in takes the place of booking, and no reservation is
     * attempted in that call.
     */
    public void reserve(final MapLayer layer, final MapLayerPlacemark placemark) {
        if (!isSignedIn(layer)) {
            signIn(layer, placemark.getPosition(), placemark);
        } else {
            StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "booking-attempt", getServiceName());

            new AsyncTask<Void, Void, CarActionStatus>() {
                @Override
                protected CarActionStatus doInBackground(Void... params) {
                    // Runs on a background thread; its status is applied on the main thread in
                    // onPostExecute.
                    return reserveRemote(layer, placemark);
                }

                protected void onPostExecute(CarActionStatus success) {
                    onReserveFinished(success);
                }

                protected void onReserveFinished(CarActionStatus success) {
                    applyReservationResult(layer, placemark, success);
                }
            }.execute();
        }
    }

    /**
     * Unlike reserve, cancellation does not check sign-in first.
     */
    public void cancelReservation(final MapLayer layer, final MapLayerPlacemark placemark) {
        new AsyncTask<Void, Void, CarActionStatus>() {
            @Override
            protected CarActionStatus doInBackground(Void... params) {
                return cancelRemote(placemark);
            }

            protected void onPostExecute(CarActionStatus result) {
                onCancelFinished(result);
            }

            protected void onCancelFinished(CarActionStatus result) {
                // The reservation is cleared with -1 only when the remote call succeeded on a
                // placemark that was reserved.
                if (placemark.getModelInfo().isReserved() && result == CarActionStatus.SUCCESS) {
                    placemark.getModelInfo().setReservedUntil(-1);
                }

                // Any placemark not reserved at this point loses its reserved look. A failed
                // cancel on a reserved car leaves the marker as it was.
                if (!placemark.getModelInfo().isReserved()) {
                    placemark.getAnnotationInfo().setSubtitle("");
                    placemark.getAnnotationInfo().setIcon(placemark.getAnnotationInfo().getIcon().replace("-reserved", ""));
                    placemark.getAnnotationInfo().getSupportedLayouts().remove(MapLayerAnnotationInfo.LayoutType.RESERVE);
                    StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "booking-cancelled", getServiceName());
                }

                // Listeners are told the result in every case.
                for (ActionListener l : getListeners()) {
                    l.onActionResult(layer, placemark, result);
                }
            }
        }.execute();
    }

    protected abstract CarActionStatus cancelRemote(MapLayerPlacemark placemark);

    /**
     * Subclasses return false to hide the cancel item and to reject reserved placemarks in
     * acceptsPlacemark.
     */
    protected boolean isReservable() {
        return true;
    }

    protected abstract CarActionStatus reserveRemote(MapLayer layer, MapLayerPlacemark placemark);

    /**
     * Main-thread half of reserve. A RETRY result starts another reserve call, which rechecks
     * sign-in and runs a new background task. Any other result, null included, updates the
     * placemark and notifies listeners.
     */
    protected void applyReservationResult(MapLayer layer, MapLayerPlacemark placemark, CarActionStatus result) {
        if (result != null && result == CarActionStatus.RETRY) {
            reserve(layer, placemark);
        } else {
            // A success on a car not yet reserved sets reservedUntil to 1. That time lies in the
            // past, so the expiry subtitle below is skipped for it.
            if (!placemark.getModelInfo().isReserved() && result == CarActionStatus.SUCCESS) {
                placemark.getModelInfo().setReservedUntil(1);
            }

            if (placemark.getModelInfo().isReserved()) {
                // Expiry is shown in whole minutes. For example, reservedUntil 900000 ms ahead
                // gives 900000 / 60 / 1000 = 15.
                long reserveTime = placemark.getModelInfo().getReservedUntil() - System.currentTimeMillis();
                if (reserveTime > 0) {
                    placemark.getAnnotationInfo().setSubtitle(getContext().getString(R.string.expires_in_min, (int) reserveTime / 60 / 1000L));
                }

                // The contains check keeps the suffix and layout from being added twice on
                // repeated results. Index 0 puts the RESERVE layout first.
                if (!placemark.getAnnotationInfo().getSupportedLayouts().contains(MapLayerAnnotationInfo.LayoutType.RESERVE)) {
                    placemark.getAnnotationInfo().getSupportedLayouts().add(0, MapLayerAnnotationInfo.LayoutType.RESERVE);
                    placemark.getAnnotationInfo().setIcon(placemark.getAnnotationInfo().getIcon() + "-reserved");
                    placemark.getAnnotationInfo().setCenterOffsetY(-24);
                }

                StatsTracker.getInstance(getContext()).trackEvent(layer, placemark, "booking-successful", getServiceName());
            } else {
                // Undoes the reserved look and moves the marker offset back to -11.
                placemark.getAnnotationInfo().getSupportedLayouts().remove(MapLayerAnnotationInfo.LayoutType.RESERVE);
                placemark.getAnnotationInfo().setIcon(placemark.getAnnotationInfo().getIcon().replace("-reserved", ""));
                placemark.getAnnotationInfo().setCenterOffsetY(-11);
            }

            for (ActionListener l : getListeners()) {
                l.onActionResult(layer, placemark, result);
            }
        }
    }

    /**
     * Outcome of a remote reserve or cancel call; only reserve gives RETRY a special meaning.
     */
    public enum CarActionStatus {
        SUCCESS,
        ERROR,
        RETRY
    }
}
