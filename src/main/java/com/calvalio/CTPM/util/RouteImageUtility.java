/*
 * Fetches route, shield and map-layer icons through TransitLib, decodes them to density-scaled
 * Bitmaps and caches them in static maps. The static load methods key the cache by identifier plus
 * pixel size and give a cached bitmap straight to the callback with a null loader. On a miss they
 * construct a RouteImageUtility, whose constructor registers the callback and asks TransitLib for
 * the file; once a path arrives, forceLoad runs decodeBitmap in the background and the loader
 * delivers the bitmap. The service and shield helpers chain such loads and report the collected
 * list. Map-layer icons use a second cache that holds placeholders until the real bitmap arrives.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.MapLayerAnnotationInfo;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.ShieldViewModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles route image caching and loading.
 * <p/>
 * We have two images loaded due to the possibility of having one side but not the other. So use the side that exists.
 *
 */
public class RouteImageUtility extends AsyncTaskLoader {

    /**
     * Picks the requested image size for each use; AUTOMATIC and MAP_LAYER return -2, which is
     * passed on unchanged. loadImage, loadOtherImage and loadLayerImage call getSize(null), so
     * only types that ignore the route may be used there; NEARBY reads the route.
     */
    public enum RouteImageType {
        NEARBY {
            @Override
            int getSize(NearbyRoute route) {
                // A route with a short name gets the smaller image, e.g. short name "12" gives 28
                // and an empty short name gives 34.
                return route.getShortName().length() > 0 ? 28 : 34;
            }
        },
        PLANNER {
            @Override
            int getSize(NearbyRoute route) {
                return 14;
            }
        },
        OTHER {
            @Override
            int getSize(NearbyRoute route) {
                return 21;
            }
        },
        PUSH_ICON {
            @Override
            int getSize(NearbyRoute route) {
                return 34;
            }
        },
        VERY_SMALL {
            @Override
            int getSize(NearbyRoute route) {
                return 9;
            }
        },
        CAPTION {
            @Override
            int getSize(NearbyRoute route) {
                return 11;
            }
        },
        AUTOMATIC {
            @Override
            int getSize(NearbyRoute route) {
                return -2;
            }
        },
        MAP_LAYER {
            @Override
            int getSize(NearbyRoute route) {
                return -2;
            }
        }
        ;

        abstract int getSize(NearbyRoute route);

    }

    /**
     * Cache keys are the image identifier, the integer load size and a trailing "c" when colored,
     * e.g. "bus" at size 14 colored is "bus14c". Loaders decode on several background threads at
     * once, so the map is synchronized.
     */
    private static Map<String, Bitmap> imageCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    /** Keyed by ID */
    private static Map<String, Bitmap> layerImageCache = new HashMap<>();

    private String imageKey; //image identifier
    /**
     * Stays null until TransitLib reports the downloaded file; decodeBitmap returns null while it
     * is null or empty.
     */
    private String imagePath; //path to image on disk
    /**
     * Already multiplied by any scale, and part of the cache key decodeBitmap builds.
     */
    private int imageSize;
    private boolean colored;

    /**
     * Loading placeholders are decoded once on first use and then shared; loadLayerImage compares
     * the cached entry with them by identity to tell a pending load from a finished one.
     */
    private static Bitmap bikeLoadingBitmap = null;
    private static Bitmap carLoadingBitmap = null;
    private static Bitmap reservedCarLoadingBitmap = null;

    /**
     * Placeholder bitmaps are kept; loaders already running put their results back into imageCache
     * when they finish.
     */
    public static void clearCache() {
        imageCache.clear();
        layerImageCache.clear();
    }

    /**
     * adjustMargin is also passed to loadRouteImageSide as the side selector: true loads the left
     * image, false the right. If that side is null nothing loads, and neither the views nor the
     * callback are touched.
     */
    public static void loadNearbyRouteImage(final Context context, final NearbyRoute route, final ImageView imageView, final TextView textView, final boolean adjustMargin, final Loader.OnLoadCompleteListener<Bitmap> callback) {
        // The right margin is 4dp only when the route has a short name to show beside the image,
        // otherwise 0.
        final int margin = route.getShortName().length() == 0 ? 0 : (int)DimensionUtils.dpToPx(4, context);

        Loader.OnLoadCompleteListener<Bitmap> listener = new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                // A null bitmap leaves both views unchanged and skips the caller's callback.
                if (data != null) {
                    imageView.setImageBitmap(data);
                    textView.setText(route.getShortName());
                    if (adjustMargin) ((ViewGroup.MarginLayoutParams) imageView.getLayoutParams()).rightMargin = margin;
                    if (callback != null) callback.onLoadComplete(loader, data);
                }
            }
        };

        loadRouteImageSide(context, route, RouteImageType.NEARBY, adjustMargin, 1f, listener);
    }

    public static void loadPlacemarkImage(Context context, Placemark placemark, final ImageView imageView) {
        loadImageInto(context, placemark.getImage(), RouteImageType.OTHER, imageView);
    }

    public static void loadImageInto(Context context, String image, RouteImageType imageType, final ImageView imageView) {
        loadImage(context, image, imageType, false, 1f, new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap bitmap) {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        });
    }

    /**
     * The key is image + (int)(size × scale) + "c" if colored, e.g. "bus" at PLANNER, scale 1.5,
     * colored gives 14 × 1.5 = 21 and "bus21c", the same format decodeBitmap stores under. A null
     * image calls nothing back, and a cache hit calls back synchronously.
     */
    public static void loadImage(Context context, String image, RouteImageType imageType, boolean colored, float scale, Loader.OnLoadCompleteListener<Bitmap> callback) {
        int loadSize = imageType.getSize(null);
        String key = image + (int)(loadSize * scale) + (colored ? "c" : "");

        if (image != null) {
            if (imageCache.containsKey(key)) {
                callback.onLoadComplete(null, imageCache.get(key));
            }
            else {
                // The loader is not kept; construction alone starts the download and decode.
                new RouteImageUtility(context, image, (int)(loadSize * scale), colored, callback);
            }
        }
    }

    /**
     * Prefers the left image and falls back to the right, both for the key and for the file
     * loaded, so the two agree; with neither side present the callback never fires.
     */
    public static void loadRouteImage(Context context, NearbyRoute route, boolean colored, RouteImageType imageType, float scale, Loader.OnLoadCompleteListener<Bitmap> callback) {
        String key = buildCacheKey(route, imageType, scale);

        if (key != null) {
            String coloredKey = key + (colored ? "c" : "");
            if (imageCache.containsKey(coloredKey)) {               //===== LOAD FROM IMAGE CACHE =====
                callback.onLoadComplete(null, imageCache.get(coloredKey));

            }
            else {
                String imagePath = route.getImageLeft() != null ? route.getImageLeft() : route.getImageRight();
                new RouteImageUtility(context, imagePath, (int)(imageType.getSize(route) * scale), colored, callback);
            }
        }
    }

    /**
     * Delivers the service's images to the listener as one list: for a route the left image then
     * the right, for an Uber service the image of its current direction. The list is null, not
     * empty, when the service has no image or is neither type, and it can be shorter than expected
     * when a decode yields null.
     */
    public static void loadServiceImages(final Context context, final NearbyService service, final RouteImageType imageType, final float scale, final Loader.OnLoadCompleteListener<List<Bitmap>> listener) {
        final List<Bitmap> images = new ArrayList<>();

        // Ends every chain: adds the last bitmap and reports the shared list.
        Loader.OnLoadCompleteListener<Bitmap> collector = new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                if (data != null) images.add(data);
                listener.onLoadComplete(null, images);
            }
        };

        if (service instanceof NearbyUber) {
            loadImage(context, ((NearbyUber)service).getCurrentDirection().getImage(), imageType, false, scale, collector);
        } else if (service instanceof NearbyRoute) {

            final NearbyRoute route = (NearbyRoute) service;

            if (route.getImageLeft() != null) {
                // The right image is requested only after the left one returns, so the list order
                // is left, then right.
                loadRouteImage(context, route, false, imageType, scale, new Loader.OnLoadCompleteListener<Bitmap>() {
                    @Override
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                        if (data != null) images.add(data);
                        if (route.getImageRight() != null) {
                            loadRouteImageSide(context, route, imageType, false, scale, collector);
                        }
                        else {
                            listener.onLoadComplete(null, images);
                        }
                    }
                });
            }
            else if (route.getImageRight() != null) {
                loadRouteImageSide(context, route, imageType, false, scale, collector);
            }
            else {
                listener.onLoadComplete(null, null);
            }
        } else {
            listener.onLoadComplete(null, null);
        }
    }

    /**
     * Chains loads the same way as loadServiceImages: model.text is loaded as an image identifier
     * first, then darkImageName, and the listener gets null when neither passes the isEmpty check.
     */
    public static void loadShieldImages(final Context context, final ShieldViewModel model, final RouteImageType imageType, final float scale, final Loader.OnLoadCompleteListener<List<Bitmap>> listener) {
        final List<Bitmap> images = new ArrayList<>();

        final Loader.OnLoadCompleteListener<Bitmap> collector = new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                if (data != null) images.add(data);
                listener.onLoadComplete(null, images);
            }
        };

        if (!NumberFormatUtils.isEmpty(model.text)) {
            loadImage(context, model.text, imageType, false, scale, new Loader.OnLoadCompleteListener<Bitmap>() {
                @Override
                public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                    if (data != null) images.add(data);
                    if (model.darkImageName != null) {
                        loadImage(context, model.darkImageName, imageType, false, scale, collector);
                    } else {
                        listener.onLoadComplete(null, images);
                    }
                }
            });
        } else if (!NumberFormatUtils.isEmpty(model.darkImageName)) {
            loadImage(context, model.darkImageName, imageType, false, scale, collector);
        } else {
            listener.onLoadComplete(null, null);
        }
    }

    /**
     * The key is identifier + 21 with no scale and no "c", matching what decodeBitmap stores for
     * an uncolored load at that size.
     */
    public static void loadOtherImage(Context context, String imageIdentifier, Loader.OnLoadCompleteListener<Bitmap> callback) {
        int loadSize = RouteImageType.OTHER.getSize(null);
        if (imageCache.containsKey(imageIdentifier + loadSize)) {
            callback.onLoadComplete(null, imageCache.get(imageIdentifier + loadSize));
        } else {
            new RouteImageUtility(context, imageIdentifier, loadSize, false, callback);
        }
    }

    /**
     * @return The cached icon image, paired with {@code true} if an image is available that is
     *     not the placeholder of a load started by this call.
     *     If {@code true}, listener will not be called.
     */
    public static Pair<Boolean, Bitmap> loadMapLayerImage(
            Context context,
            String layer,
            Loader.OnLoadCompleteListener<Bitmap> listener) {
        // DEFAULT is neither SAVED_LOCATION nor LEVEL, so unless the name is "__checkmark" this
        // takes the car placeholder path.
        return loadLayerImage(context, new Pair<>(MapLayerAnnotationInfo.LayoutType.DEFAULT, layer), listener);
    }

    /**
     * @return The cached icon image, paired with {@code true} if an image is available that is
     *     not the placeholder of a load started by this call.
     *     If {@code true}, listener will not be called.
     */
    public static Pair<Boolean, Bitmap> loadLayerImage(
            final Context context,
            final Pair<MapLayerAnnotationInfo.LayoutType, String> layerInfo,
            final Loader.OnLoadCompleteListener<Bitmap> listener) {
        // Remains null unless this call starts a download; the returned flag compares the cache
        // entry against it.
        Bitmap loadingBitmap = null;
        // Saved-location icons come from bundled drawables, with '-' turned into '_' for the
        // resource name (e.g. "a-b" looks up "a_b"). They are decoded on every call and cached
        // under the original name. No loader starts, so the listener is never called, and an
        // unknown name caches nothing.
        if (layerInfo.first == MapLayerAnnotationInfo.LayoutType.SAVED_LOCATION) {
            final String mapLayerImage = layerInfo.second.replace("-", "_");
            final int resId = context.getResources().getIdentifier(mapLayerImage, "drawable", context.getPackageName());
            if (resId > 0) {
                layerImageCache.put(layerInfo.second, BitmapFactory.decodeResource(context.getResources(), resId));
            }
        }
        else if (!layerImageCache.containsKey(layerInfo.second)) {
            Resources res = context.getResources();
            if ("__checkmark".equals(layerInfo.second)) {
                // Decoded synchronously, so this call returns true with the bitmap.
                layerImageCache.put("__checkmark", BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_checkmark));
            }
            else {
                if (layerInfo.first == MapLayerAnnotationInfo.LayoutType.LEVEL) { // Bike
                    loadingBitmap = bikeLoadingBitmap;
                    if (loadingBitmap == null) {
                        loadingBitmap = bikeLoadingBitmap = BitmapFactory.decodeResource(res, R.drawable.bike_pin_loading);
                    }
                }
                else { // Car
                    // Names containing "reserved" get the reserved-car placeholder.
                    boolean isReserved = layerInfo.second.contains("reserved");
                    loadingBitmap = isReserved ? reservedCarLoadingBitmap : carLoadingBitmap;
                    if (loadingBitmap == null) {
                        if (isReserved) {
                            loadingBitmap = reservedCarLoadingBitmap = BitmapFactory.decodeResource(res, R.drawable.car_pin_reserved_loading);
                        } else {
                            loadingBitmap = BitmapFactory.decodeResource(res, R.drawable.car_pin_loading);
                            carLoadingBitmap = loadingBitmap;
                        }
                    }
                }
                // Caching the placeholder before the loader starts lets callers draw it in the
                // meantime and keeps repeat calls from starting another download.
                layerImageCache.put(layerInfo.second, loadingBitmap);
                // The decoded bitmap is also stored in imageCache under the name plus the
                // MAP_LAYER size.
                new RouteImageUtility(context, layerInfo.second,
                        RouteImageType.MAP_LAYER.getSize(null), false,
                        new Loader.OnLoadCompleteListener<Bitmap>() {
                            @Override
                            public void onLoadComplete(Loader<Bitmap> bitmapLoader, Bitmap bitmap) {
                                // A null result leaves the placeholder cached and the listener
                                // uncalled.
                                if (bitmap != null) {
                                    layerImageCache.put(layerInfo.second, bitmap);
                                    if (listener != null) {
                                        listener.onLoadComplete(bitmapLoader, bitmap);
                                    }
                                }
                            }
                        });
            }
        }
        // Trace for a new car icon: the first call caches the placeholder and returns (false,
        // placeholder), since forceLoad is posted and cannot finish before this line. A second
        // call before the download ends has loadingBitmap null and returns (true, placeholder),
        // and its listener never fires. After the download, a call returns (true, bitmap).
        return new Pair<>(layerImageCache.get(layerInfo.second) != loadingBitmap, layerImageCache.get(layerInfo.second));
    }

    /**
     * colored only picks the side, left when true and right when false. It is not forwarded, so
     * decodeBitmap's key carries no "c" and matches the one from buildCacheKey. A null side loads
     * nothing and never calls back.
     */
    public static void loadRouteImageSide(Context context, NearbyRoute route, RouteImageType imageType, boolean colored, float scale, Loader.OnLoadCompleteListener<Bitmap> callback) {
        String key = buildCacheKey(route, imageType, colored, scale);

        if (key != null) {
            if (imageCache.containsKey(key)) {                      // ==== LOAD FROM IMAGE CACHE =====
                callback.onLoadComplete(null, imageCache.get(key));

            }
            else {
                //grab the left or the right image
                String imagePath = colored ? route.getImageLeft() : route.getImageRight();
                new RouteImageUtility(context, imagePath, (int)(imageType.getSize(route) * scale), false, callback);
            }

        }
    }

    /**
     * Construction starts the load. The Handler binds to the calling thread's Looper, so this must
     * run on a thread that has one; forceLoad is posted back to that thread rather than run inside
     * TransitLib's callback.
     */
    private RouteImageUtility(Context context, final String imageIdentifier, int imageSize, boolean colored, Loader.OnLoadCompleteListener<Bitmap> callback) {
        super(context);

        //save our parameters
        imageKey = imageIdentifier;
        this.imageSize = imageSize;
        this.colored = colored;

        final Handler handler = new Handler();

        if (callback != null) {
            // Without a registered listener the decoded bitmap still enters imageCache, but no one
            // is notified.
            super.registerListener(0, callback);
        }

        //load the image using TransitLib
        TransitLib.getInstance(super.getContext()).getImage(imageKey, imageSize, colored, new TransitLib.ImageListener() {
            @Override
            public void imageDownloaded(String path) {
                imagePath = path;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        forceLoad();
                    }
                });
            }
        });
    }

    @Override
    public Object loadInBackground() {
        return decodeBitmap();
    }

    public Bitmap decodeBitmap() {
        Bitmap result = null;

        //only decode once the image has been stored on disk
        if (imagePath != null && !imagePath.isEmpty()) {
            // Uses the same key format as the static helpers, so a decode here satisfies their
            // later cache lookups.
            String cacheKey = imageKey + imageSize + (colored ? "c" : "");

            //check against the cache
            if (!imageCache.containsKey(cacheKey)) {
                //decode it to a bitmap and store it for future use
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inDensity is the image's source density and inTargetDensity the screen's, so
                // BitmapFactory scales by their ratio. For example, an image scale of 2 gives
                // round(320.5) = 321, and on a 480 dpi screen the bitmap grows about 1.5 times.
                opts.inDensity = Math.round(160 * TransitLib.getImageScale() + 0.5f);
                opts.inTargetDensity = super.getContext().getResources().getDisplayMetrics().densityDpi;
                opts.inScaled = true;
                Bitmap routeImage = BitmapFactory.decodeFile(imagePath, opts);
                imageCache.put(cacheKey, routeImage);
            }
            //hand over the route image
            result = imageCache.get(cacheKey);
        }

        return result;
    }

    /**
     * Key for loadRouteImage: the left identifier, or the right when left is null, plus the scaled
     * size. For example, "a" at NEARBY with a short name and scale 1 gives "a28"; the key is null
     * when the route has no image.
     */
    private static String buildCacheKey(NearbyRoute service, RouteImageType imageType, float scale) {
        String imageIdentifier = service.getImageLeft() != null ? service.getImageLeft() : service.getImageRight();

        if (imageIdentifier != null) {
            int size = (int)(imageType.getSize(service) * scale);
            imageIdentifier += size;
        }

        return imageIdentifier;
    }

    /**
     * Key for loadRouteImageSide: the chosen side's identifier plus the scaled size, with no
     * fallback to the other side.
     */
    private static String buildCacheKey(NearbyRoute service, RouteImageType imageType, boolean moreColored, float scale) {
        String imageIdentifier = moreColored ? service.getImageLeft() : service.getImageRight();

        if (imageIdentifier != null) {
            int size = (int) (imageType.getSize(service) * scale);
            imageIdentifier += size;
        }

        return imageIdentifier;
    }

}
