package com.calvalio.CTPM.data.car2go;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;

import java.util.ArrayList;
import java.util.List;

/**
 * Provider of the car2go layer. The car2go account and its bookings live in the car2go app, so
 * signing in and booking a car both open that app on the car; nothing is reserved or fetched from
 * here.
 */
public class Car2GoDataSource extends CarActionablePlacemarkService {
    private static Car2GoDataSource instance;

    public static Car2GoDataSource getInstance(Context context) {
        if (instance == null) {
            instance = new Car2GoDataSource(context);
        }

        // Only a FragmentActivity replaces the held context; other contexts just get the existing
        // instance.
        if (context instanceof FragmentActivity) {
            instance.setContext(context);
        }

        return instance;
    }

    private Car2GoDataSource(Context context) {
        super(context, "car2go");
    }

    @Override
    public String getServiceName() {
        return getUsername();
    }

    /**
     * Booking while signed out lands here: the car2go app handles the account and the booking.
     */
    @Override
    public void signIn(MapLayer layer, LatLng location, MapLayerPlacemark placemark) {
        openCar2Go(placemark);
    }

    /**
     * Opens the car2go app on the vehicle of the placemark, or the app's store page when it is not
     * installed.
     */
    public void openCar2Go(MapLayerPlacemark placemark) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        // Uri.encode percent-encodes the id, so an id like "AB 12" stays one path segment
        // ("AB%2012"). A position adds e.g. "?latlng=45.5,-73.6".
        String link = "car2go://car2go.com/vehicle/";
        if (placemark != null) {
            link += Uri.encode(placemark.getId());
            if (placemark.getPosition() != null) {
                link += "?latlng=" + placemark.getPosition().latitude + "," + placemark.getPosition().longitude;
            }
        }
        try {
            context.startActivity(viewIntent(context, link));
        } catch (ActivityNotFoundException e) {
            // Falls back to the store page. With no store either, nothing opens and no error is
            // reported.
            try {
                context.startActivity(viewIntent(context, "market://details?id=com.car2go"));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    private static Intent viewIntent(Context context, String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Starting an activity from a non-activity context needs NEW_TASK, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Bookings made in the car2go app are not visible here.
     */
    @Override
    protected List<MapLayerPlacemark> fetchPlacemarks(int markerColor) {
        // An empty list, never null, so callers can iterate it directly.
        return new ArrayList<>();
    }

    /**
     * Cars are not reserved from here, so reserved cars and the cancel entry are not offered.
     */
    @Override
    protected boolean isReservable() {
        return false;
    }

    @Override
    protected CarActionStatus reserveRemote(MapLayer layer, MapLayerPlacemark placemark) {
        // Reservations are not made here, so this always reports ERROR.
        return CarActionStatus.ERROR;
    }

    @Override
    protected CarActionStatus cancelRemote(MapLayerPlacemark placemark) {
        // Likewise always ERROR, since nothing is reserved here to cancel.
        return CarActionStatus.ERROR;
    }
}
