/*
 * Turns the route images of a nearby result into Base64 PNG strings keyed by image URL, and hands
 * the whole map to a callback once every requested image has finished loading. The constructor
 * queues side images, and optionally vehicle images, for each route, skipping URLs already queued
 * for the same cache key. Each inner loader resizes and encodes its bitmap and reports back
 * through addEncodedImage. Completion is counted against the number of loaders started, and
 * delivery waits until the constructor has finished queuing, so loads that finish early cannot
 * deliver a partial map.
 */
package com.calvalio.CTPM.wearable;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.content.Loader;
import android.util.Base64;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.service.ResultCallback;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public class WearableImageBundler {

    /**
     * URLs already queued per cache key. Each new bundler with that key resets the set, so one
     * image is loaded once even when several routes share it.
     */
    private static HashMap<String, HashSet<String>> pendingKeys = new HashMap<>();

    private ResultCallback<HashMap<String, String>> callback;
    private HashMap<String, String> encodedImages = new HashMap<>();
    private String cacheKey;
    private Context context;

    private float imageScale;
    private int completedCount = 0;
    private int expectedCount = 0;
    private boolean dispatchReady = false;
    private boolean delivered = false;

    public WearableImageBundler(NearbyService[] services,
                                Context context,
                                float imageScale,
                                boolean showVehicle,
                                String cacheKey,
                                ResultCallback<HashMap<String, String>> callback) {

        // The scale is taken relative to the library's own scale. For example, a requested 1.5
        // against a library scale of 1.5 gives 1, and images are then not resized.
        this.imageScale = imageScale / TransitLib.getImageScale();
        this.callback = callback;
        this.context = context;
        this.cacheKey = cacheKey;

        if (pendingKeys.get(cacheKey) == null) {
            pendingKeys.put(cacheKey, new HashSet<String>());
        } else {
            pendingKeys.get(cacheKey).clear();
        }

        expectedCount = 0;
        dispatchReady = false;
        delivered = false;

        for (NearbyService service : services) {
            if (service instanceof NearbyRoute) {
                NearbyRoute route = (NearbyRoute) service;
                requestImage(route, 0);
                requestImage(route, 1);

                if (showVehicle) {
                    requestImage(route, 2);
                }
            }
        }

        // addEncodedImage can deliver only from here on. Loads that complete during the loop above
        // are counted but wait for the check below.
        dispatchReady = true;

        if (expectedCount == 0) {
            // With no image to load, the callback gets null at once, inside this constructor.
            this.callback.onResult(null);
        } else {
            // Covers the case where every load finished before dispatchReady was set.
            if (completedCount >= expectedCount && !delivered) {
                deliverImages();
            }
        }
    }

    private String getImageUrl(NearbyRoute route, int imageType) {
        String imageUrl = null;
        switch (imageType) {
            // Type 0 is the left image, 1 the right and 2 the vehicle; any other type gives null.
            case 0:
                imageUrl = route.getImageLeft();
                break;
            case 1:
                imageUrl = route.getImageRight();
                break;
            case 2:
                imageUrl = route.getVehicleImage();
                break;
        }
        return imageUrl;
    }

    private void requestImage(NearbyRoute route, int imageType) {
        String imageUrl = getImageUrl(route, imageType);
        if (imageType == 2 && imageUrl != null) {
            // The suffix keeps a vehicle key apart from a side image with the same URL;
            // onLoadComplete builds the same key.
            imageUrl += "-vehicle";
        }

        HashSet<String> cacheKeys = pendingKeys.get(cacheKey);
        // Empty and null URLs are skipped; a null URL gets no vehicle suffix.
        if (!NumberFormatUtils.isEmpty(imageUrl) && !cacheKeys.contains(imageUrl)) {
            cacheKeys.add(imageUrl);
            new RouteImageLoader(route, imageType, context);
        }
    }

    public void addEncodedImage(String imageUrl, String encodedImage) {
        encodedImages.put(imageUrl, encodedImage);
        completedCount++;
        // delivered blocks a second delivery if more loads report after the map went out.
        if (completedCount >= expectedCount && dispatchReady && !delivered) {
            deliverImages();
        }
    }

    public void deliverImages() {
        // The callback must use the map before returning, because the map is cleared right after.
        // sendResult serializes it at once.
        callback.onResult(encodedImages);
        delivered = true;
        // clear data associated with this request
        encodedImages.clear();
        completedCount = 0;
    }

    public class RouteImageLoader implements Loader.OnLoadCompleteListener<Bitmap> {

        private NearbyRoute route;
        private int imageType;

        public RouteImageLoader(NearbyRoute route, int imageType, Context context) {
            this.route = route;
            this.imageType = imageType;
            // Counted before the load starts, so a load that completes synchronously still sees
            // the right total.
            expectedCount++;

            switch (imageType) {
                case 0:
                case 1:
                    // Side images load at scale 1 and are resized in onLoadComplete.
                    RouteImageUtility.loadRouteImageSide(context, route,
                            RouteImageUtility.RouteImageType.NEARBY, imageType == 0, 1f, this);
                    break;
                case 2:
                    RouteImageUtility.loadOtherImage(context, route.getVehicleImage(), this);
                    break;
            }
        }

        @Override
        public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
            byte[] pngBytes = null;

            if (bitmap != null) {
                if (imageScale != 1f) {
                    int w = bitmap.getWidth();
                    int h = bitmap.getHeight();
                    float scale = imageScale;
                    // Vehicle images get an additional fixed multiplier on top of imageScale.
                    if (imageType == 2) {
                        scale *= 1.6190476f;
                    }
                    // round the scaled size to an even number of pixels
                    w *= scale;
                    // Each size is truncated, then rounded to even: down when enlarging, up when
                    // shrinking. For example, 101 at 1.5 gives 151 then 150, and 90 at 0.5 gives
                    // 45 then 46.
                    w += scale >= 1 ? -w % 2 : w % 2;
                    h *= scale;
                    h += scale >= 1 ? -h % 2 : h % 2;
                    bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
                }

                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteStream);
                pngBytes = byteStream.toByteArray();
            }

            String imageUrl = getImageUrl(route, imageType);
            if (imageType == 2) {
                imageUrl += "-vehicle";
            }

            // A failed load still counts as done and is sent as an empty string, so delivery is
            // not held up.
            addEncodedImage(imageUrl, pngBytes == null ? ""
                    : Base64.encodeToString(pngBytes, Base64.NO_WRAP));
        }
    }
}
