/*
 * Shared base for fragments shown over the activity's GoogleMap. It borrows the map, the last
 * location and the placemarks from the attached TransitActivity, and it moves the camera to one
 * point, a group of points or a set of bounds. A follow mode, switched by an optional track
 * button, recenters the camera on each location fix passed to onLocationChanged, reusing the zoom
 * last reported by camera events. A camera move started by a gesture arrives as an event, ends
 * following and hides the keyboard. Error banners are posted through the default EventBus and
 * removed through the bound banner view.
 */
package com.calvalio.CTPM.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;

import butterknife.BindView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.event.BannerEvents;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.CameraEvents;
import com.calvalio.CTPM.model.cpp.Banner;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.ui.TransitBanner;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.LocationTracker;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implementing the listener lets location fixes be delivered to onLocationChanged below.
 */
public abstract class BaseMapScreen extends BaseFragment implements LocationSource.OnLocationChangedListener {
    /**
     * Set only in onAttach and only for a TransitActivity. Every map, location and placemark
     * getter goes through it and returns null while it is null.
     */
    private TransitActivity activity = null;
    /**
     * True while the camera should track each new fix; startFollowing sets it, and stopFollowing
     * clears it, including when dismissInput runs.
     */
    private boolean following;
    private ImageButton trackButton;
    /**
     * Makes the first fix that passes the follow check jump without animation to zoom 15, while
     * later fixes animate at the tracked zoom. It is never set back to true, so only one fix in
     * the fragment's life gets this treatment.
     */
    private boolean firstLocation = true;
    /**
     * Latest camera zoom, updated from camera events and reset to 15 whenever following starts.
     */
    private float zoomLevel;
    @BindView(R.id.banner) protected TransitBanner banner;

    public BaseMapScreen(int layoutId, int toolbarId) {
        super(layoutId, toolbarId);
    }

    public BaseMapScreen(int layoutId) {
        super(layoutId);
    }

    public TransitBanner getBannerView() {
        return banner;
    }

    public TransitBanner getBannerList() { return banner; }

    /**
     * True while the screen is added and its view exists, so its bound views can be used.
     */
    public boolean isReady() {
        return super.isAdded() && super.getView() != null;
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof TransitActivity) {
            activity = (TransitActivity) context;
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Forwards the new orientation to event-bus subscribers each time the configuration
        // changes.
        EventBus.getDefault().post(new BundleEvents.CodeReceived(newConfig.orientation));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraPosition(CameraEvents.CameraMoved moved) {
        // Recording the zoom here lets follow mode keep a zoom the user picked by pinching, rather
        // than resetting it on every fix.
        zoomLevel = moved.position.zoom;
    }

    @Override public void onLocationChanged(Location location) {
        // Fixes are ignored when not following, when detached or when there is no map, and
        // firstLocation is left unchanged, so the first fix that does pass still jumps.
        if (isAdded() && following && getMap() != null) {
            // Example: with firstLocation true the camera jumps to the fix at zoom 15 without
            // animation; on the next fix, after the user zoomed to 17, it animates there at 17.
            float zoomLevel = firstLocation ? 15f : this.zoomLevel;
            moveCameraToLocation(location, zoomLevel, !firstLocation);
            firstLocation = false;
        }
    }

    /**
     * Expects an ImageButton, and the cast throws for any other view. Clicks toggle follow mode,
     * and the button starts hidden if following is already on.
     */
    public void bindTrackButton(View view) {
        trackButton = (ImageButton) view;
        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Skips clicks that arrive after the fragment has left its activity.
                if (getActivity() != null) {
                    if (following) {
                        stopFollowing();
                    } else {
                        startFollowing();
                    }
                }
            }
        });
        if (following) {
            trackButton.setVisibility(View.GONE);
        } else {
            trackButton.setVisibility(View.VISIBLE);
        }
    }

    public boolean isFollowing() {
        return following;
    }

    /**
     * Only when a track button is bound does this tint it, slide it away and move the camera;
     * without one it just sets the flag and the zoom.
     */
    public void startFollowing() {
        following = true;
        zoomLevel = 15f;
        if (trackButton != null) {
            trackButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.tutorial_second_color));
            // Slides the button right by twice its width over 250 ms, then sets it to GONE so it
            // takes no touches.
            ViewCompat.animate(trackButton).translationX(trackButton.getWidth() * 2.0F).setInterpolator(new AccelerateInterpolator()).setDuration(250L).withEndAction(new Runnable() {
                @Override public void run() {
                    trackButton.setVisibility(View.GONE);
                }
            }).start();
            final Location location = getLastLocation();
            if (location != null) {
                if (getMap() != null) {
                    // Animates to the last fix without zooming out: at camera zoom 12 it goes to
                    // 15, and at zoom 17 it stays at 17.
                    moveCameraToLocation(location, Math.max(15, getMap().getCameraPosition().zoom), true);
                }
            } else if (activity != null) {
                activity.requestLocationUpdates();
            }
        }
    }

    public void stopFollowing() {
        following = false;
        if (trackButton != null) {
            trackButton.setColorFilter(null);
            // Places the button off to the right, where startFollowing left it, then slides it
            // back to its resting position in 250 ms.
            ViewCompat.setTranslationX(trackButton, trackButton.getWidth() * 2.0F);
            trackButton.setVisibility(View.VISIBLE);
            ViewCompat.animate(trackButton).translationX(0.0F).setDuration(250L).start();
        }
    }

    /**
     * A single location is centered at zoom 16 unless it is null. Several locations are fitted
     * together with nulls skipped: with a known size the bounds are fitted into width by height
     * pixels, otherwise the camera centers on the middle of the bounds at zoom 16.
     */
    public void fitLocations(int width, int height, Location... locations) {
        if (locations.length == 1) {
            if (locations[0] != null) {
                moveCameraToLocation(locations[0], 16, false);
            }
        } else {
            LatLngBounds.Builder builder = LatLngBounds.builder();
            for (Location location : locations) {
                if (location != null) {
                    builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                }
            }
            if (width > 0 && height > 0) {
                int padding = 10;
                // Drops the 10-pixel padding when it would leave no room: a width of 15 gives 15 -
                // 20 < 0, so padding becomes 0.
                if (width - padding * 2 < 0 || height - padding * 2 < 0) {
                    padding = 0;
                }
                getMap().moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width, height, padding));
            } else {
                // Without a positive size the bounds cannot be fitted in pixels, so only their
                // center is used, at a fixed zoom.
                getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(builder.build().getCenter(), 16f));
            }
        }
    }

    public void moveCameraToLocation(Location location, float zoom, boolean animated) {
        moveCameraTo(location.getLatitude(), location.getLongitude(), zoom, animated);
    }

    /**
     * Builds a camera position with zero tilt and bearing, so any tilt or rotation the user
     * applied is reset. The animated flag chooses animateCamera over the instant moveCamera, and
     * nothing happens without a map.
     */
    public void moveCameraTo(double lat, double lng, float zoom, boolean animated) {
        if (getMap() != null) {
            final LatLng latLng = new LatLng(lat, lng);
            CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(new CameraPosition(latLng, zoom, 0f, 0f));
            if (animated) {
                getMap().animateCamera(cameraUpdate);
            } else {
                getMap().moveCamera(cameraUpdate);
            }
        }
    }

    public void fitBounds(LatLngBounds bounds, boolean animated) {
        if (getMap() != null) {
            LatLng southwest = bounds.southwest;
            LatLng northeast = bounds.northeast;
            // Example: latitudes 10.0000 and 10.0004 give latDiff 0.0004, so each edge moves out
            // by 0.001 - 0.0002 = 0.0008 and the span becomes 0.002 degrees. The longitude span is
            // widened only when the latitude span is already at least minDiff.
            double latDiff = Math.abs(southwest.latitude - northeast.latitude);
            double lngDiff = Math.abs(southwest.longitude - northeast.longitude);
            // Widen very narrow bounds so the camera does not zoom in too far
            final double minDiff = 0.001;
            if (latDiff < minDiff) {
                southwest = new LatLng(southwest.latitude - (minDiff - latDiff / 2), southwest.longitude);
                northeast = new LatLng(northeast.latitude + (minDiff - latDiff / 2), northeast.longitude);
                bounds = new LatLngBounds(southwest, northeast);
            } else if (lngDiff < minDiff) {
                southwest = new LatLng(southwest.latitude, southwest.longitude - (minDiff - lngDiff / 2));
                northeast = new LatLng(northeast.latitude, northeast.longitude + (minDiff - lngDiff / 2));
                bounds = new LatLngBounds(southwest, northeast);
            }
            // The 30 dp margin is converted to pixels for the screen density, then truncated to an
            // int for the camera update.
            final float padding = DimensionUtils.dpToPx(30, getResources());
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, (int) padding);
            if (animated) {
                getMap().animateCamera(cameraUpdate);
            } else {
                getMap().moveCamera(cameraUpdate);
            }
        }
    }

    public GoogleMap getMap() {
        // Asks the activity on every call instead of caching the map, so callers get null before
        // attach and the activity's current map afterwards.
        return activity != null ? activity.getGoogleMap() : null;
    }

    public void showErrorBanner(String message, String button, View.OnClickListener listener) {
        final int color = ContextCompat.getColor(getContext(), R.color.error);
        // NEARBY_ERROR is the type that updateBanner(false) removes, so these banners can be
        // cleared without touching other banners.
        Banner banner = new Banner(0, message, button, color, Banner.Type.NEARBY_ERROR);
        banner.onClickListener = listener;
        // The banner is posted on the event bus with the base_map id rather than handed straight
        // to the bound banner view.
        EventBus.getDefault().post(new BannerEvents.BannerList(R.id.base_map, banner));
    }

    public boolean isBannerShowing() {
        return banner != null && banner.isShowing();
    }

    /**
     * Passing true hides every banner, and false hides only the NEARBY_ERROR ones from
     * showErrorBanner; nothing happens when no banner is bound.
     */
    public void updateBanner(boolean location) {
        if (banner != null) {
            if (location) {
                banner.hide();
            } else {
                banner.hideForType(Banner.Type.NEARBY_ERROR);
            }
        }
    }

    public Placemark getOriginPlacemark() {
        return activity != null ? activity.getUserLocation() : null;
    }

    public Placemark getDestinationPlacemark() {
        return activity != null ? activity.getSelectedPlacemark() : null;
    }

    public Location getLastLocation() {
        return activity != null ? activity.getLastLocation() : null;
    }

    public LocationTracker getTripOptions() {
        return activity != null ? activity.getLocationHelper() : null;
    }

    /**
     * Ends follow mode first, so a map gesture also stops the camera snapping back to the user,
     * then hides the keyboard when both a context and a view exist.
     */
    public void dismissInput() {
        if (following) {
            stopFollowing();
        }
        Context context = getContext();
        if (context != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && getView() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCameraMoveStarted(CameraEvents.MapTypeChanged event) {
        // Only user gestures count, so camera moves started in code, such as follow mode's own
        // animations, leave following on.
        if (event.reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            dismissInput();
        }
    }
}
