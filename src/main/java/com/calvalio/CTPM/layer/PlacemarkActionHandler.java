/*
 * Base for objects that react to map-layer placemarks. It keeps a list of ActionListeners that
 * subclasses notify, holds the Context only weakly, and hands out view ids for menu items built at
 * run time. Subclasses decide which placemarks they accept, how a layer is shown and what action
 * sheet appears.
 */
package com.calvalio.CTPM.layer;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class PlacemarkActionHandler {
    private static final AtomicInteger nextViewId = new AtomicInteger(1);
    /**
     * A plain ArrayList, so adding, removing and notifying should happen on one thread.
     */
    private List<ActionListener> listeners = new ArrayList<>();
    /**
     * Held weakly, so getContext returns null once the context has been collected.
     */
    private WeakReference<Context> contextRef;

    public PlacemarkActionHandler(Context context) {
        setContext(context);
    }

    public List<ActionListener> getListeners() {
        return listeners;
    }

    public Context getContext() {
        return contextRef.get();
    }

    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    public boolean acceptsPlacemark(MapLayer layer, MapLayerPlacemark placemark) {
        return false;
    }

    public abstract void showLayer(final MapLayer layer);

    public void addListener(PlacemarkActionHandler.ActionListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(PlacemarkActionHandler.ActionListener listener) {
        this.listeners.remove(listener);
    }

    public static int generateViewId() {
        // Before API 17 View.generateViewId is not available, so a local counter is advanced with
        // compare-and-set, retrying if another thread changed it first. At 0x00FFFFFF that value
        // is returned and the counter goes back to 1.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            for (; ; ) {
                final int result = nextViewId.get();
                // aapt-generated IDs have the high byte nonzero; clamp to the range under that.
                int newValue = result + 1;
                if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
                if (nextViewId.compareAndSet(result, newValue)) {
                    return result;
                }
            }
        } else {
            return View.generateViewId();
        }
    }

    public abstract void showActionSheet(Activity activity, final MapLayer layer, final MapLayerPlacemark placemark, final com.google.android.gms.maps.model.Marker fromMarker);

    public interface ActionListener {
        /**
         * placemarks is the loaded list, or null when loading produced none.
         */
        void onPlacemarksLoaded(MapLayer layer, Object placemarks);

        void onActionResult(MapLayer layer, MapLayerPlacemark placemark, CarActionablePlacemarkService.CarActionStatus result);
    }
}
