/*
 * Draws the bitmaps and map icons used on the map and in notifications: colored dots, vehicle
 * markers, layered placemark pins, label and image shields, direction arrows, circular icons and
 * favorite badges, and builds avatar and badge URLs. Placemark pins go through getPlacemarkIcon,
 * which first fills pinLayers once, picks a layout, then looks in pinCache; on a miss
 * buildPinBitmap composes the pin and stores it there. Both maps are static and shared by every
 * caller. When an icon image finishes loading later, its listener clears that icon's cache entries
 * so the next request redraws it.
 */
package com.calvalio.CTPM.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.util.Pair;
import android.util.SparseArray;
import android.view.View;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.MapLayerAnnotationInfo.LayoutType;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.VehicleLocation.SourceType;
import com.calvalio.CTPM.model.cpp.riding.ShieldViewModel;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MapIconRenderer {

    /**
     * Three-level pin cache: (layout, icon name) maps to an array keyed by ARGB fill color, which
     * maps to an array keyed by level (-1 for layouts without levels). One key's whole subtree is
     * cleared when its icon image finishes loading.
     */
    private static Map<Pair<LayoutType, String>, SparseArray<SparseArray<Bitmap>>> pinCache = new HashMap<>();
    /**
     * Layer bitmaps per layout, decoded once by loadLayerBitmaps, in the order shadow, outer,
     * inner, plus a fourth generic inner layer for SAVED_LOCATION_SMALL. DEFAULT gets no entry.
     * Which keys are present also decides which layouts getPlacemarkIcon may choose.
     */
    private static Map<LayoutType, Bitmap[]> pinLayers = new HashMap<>();

    public static String getAvatarUrl(String id) {
        return TransitLib.getApiEndpoint() + "live/avatars/" + id;
    }

    public static String getBadgeUrl(String id) {
        String ret = null;

        // An empty id gives null rather than a URL.
        if (!NumberFormatUtils.isEmpty(id)) {
            // The scale is formatted with the default locale, keeping at most one fraction digit,
            // so 1.5 becomes "1.5" and 2.0 becomes "2". The decimal separator follows the locale.
            NumberFormat formatter = NumberFormat.getInstance();
            formatter.setMaximumFractionDigits(1);
            String scale = formatter.format(TransitLib.getImageScale());

            ret = TransitLib.getApiEndpoint() + "social/badge/" + id + "?scale=" + scale;
        }

        return ret;
    }

    /**
     * Interpolates each ARGB channel linearly: ratio 0 returns color1 and ratio 1 returns color2.
     * Alpha is read with an unsigned shift so it stays in 0..255. Example: 0xFF000000 and
     * 0xFFFFFFFF at 0.5 give 127.5 per color channel, truncated to 127, so the result is
     * 0xFF7F7F7F. The channels don't overlap, so adding them gives the same bits as OR.
     */
    public static int blendColors(int color1, int color2, float ratio) {
        int a1 = (color1 & 0xFF000000) >>> 24;
        int r1 = (color1 & 0x00FF0000) >> 16;
        int g1 = (color1 & 0x0000FF00) >> 8;
        int b1 = color1 & 0x000000FF;
        float a = (((color2 & 0xFF000000) >>> 24) - a1) * ratio + a1;
        float r = (((color2 & 0x00FF0000) >> 16) - r1) * ratio + r1;
        float g = (((color2 & 0x0000FF00) >> 8) - g1) * ratio + g1;
        float b = ((color2 & 0x000000FF) - b1) * ratio + b1;

        return ((int) a << 24) + ((int) r << 16) + ((int) g << 8) + (int) b;
    }

    public static Bitmap getBitmapById(int lineId, Context context) {
        return PinIcons.createMarkerBitmap(lineId, context);
    }

    /**
     * Passing haloColor 0 skips both halo circles, and stroke 0 leaves the colored disc at full
     * radius, so the result is a plain colored dot with a white center.
     */
    public static BitmapDescriptor createDotIcon(int color, Resources res, float scaleFactor) {
        return createTwoToneDotIcon(color, Color.WHITE, 0, 0, res, scaleFactor);
    }

    /**
     * Creates a round dot icon with an inner dot and an optional halo.
     */
    public static BitmapDescriptor createTwoToneDotIcon(int color, int innerColor, int haloColor, int strokeWidth, final Resources res, float scaleFactor) {
        final int colorDotSize = Math.round(res.getDimension(R.dimen.color_dot_size) * scaleFactor);
        int whiteDotSize = Math.round(res.getDimension(R.dimen.white_dot_size) * scaleFactor);
        // Below scale 1 the inner dot loses one extra dp, beyond the scaling, so it stays visibly
        // smaller than the ring.
        if (scaleFactor < 1)
            whiteDotSize -= DimensionUtils.dpToPx(1, res);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Bitmap bm = Bitmap.createBitmap(colorDotSize, colorDotSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        // The halo is a full disc. The colored disc drawn next is inset by strokeWidth/2 (integer
        // division), so the halo shows as an outer ring. Example: dot 24 px and stroke 3 give a
        // halo radius of 12 and a color radius of 11.
        if (haloColor != 0) {
            paint.setColor(haloColor);
            canvas.drawCircle(colorDotSize / 2, colorDotSize / 2, colorDotSize / 2, paint);
        }

        paint.setColor(color);
        canvas.drawCircle(colorDotSize / 2, colorDotSize / 2, colorDotSize / 2 - strokeWidth / 2, paint);
        // A second halo ring sits around the center dot, whose radius is (whiteDotSize - 1.5 *
        // stroke) / 2. Example: whiteDotSize 10 and stroke 2 give a halo radius of 5 and a center
        // radius of 3.5.
        if (haloColor != 0) {
            paint.setColor(haloColor);
            canvas.drawCircle(colorDotSize / 2, colorDotSize / 2, whiteDotSize / 2f, paint);
        }

        paint.setColor(innerColor);
        canvas.drawCircle(colorDotSize / 2, colorDotSize / 2, (whiteDotSize - strokeWidth * 1.5f) / 2f, paint);

        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Creates a vehicle marker icon drawing the tinted line icon on a white circle.
     */
    public static Bitmap createVehicleIcon(final Drawable lineIcon, int tint, SourceType sourceType, Context context) {
        Paint paint;
        int iconSize;
        final Drawable seederIcon;
        final Drawable realTimeDrawable;
        final Drawable realTimeSmallDrawable;

        // Real-time sources (GPS and crowdsourced) use the larger dimension resource.
        if (sourceType == SourceType.GPS || sourceType == SourceType.CROWDSOURCE) {
            iconSize = R.dimen.vehicle_image_size_big;
        } else {
            iconSize = R.dimen.vehicle_image_size;
        }

        int size = context.getResources().getDimensionPixelSize(iconSize);
        // A margin of a third of the size is added on every side, and shadowSize more only at the
        // bottom. Example: size 30 px and shadow 8 px give a 50 x 58 bitmap.
        int marginSize = (int) (size / 3f);
        int shadowSize = (int) DimensionUtils.dpToPx(4, context);
        // Add margin around the size
        Bitmap bitmap = Bitmap.createBitmap(size + marginSize * 2, size + marginSize * 2 + shadowSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        final int outerRadius = size / 2;

        paint = new Paint();
        paint.setAntiAlias(true);

        canvas.drawColor(0);

        paint.setColor(0x3F000000);
        // The shadow layer makes the white circles drawn next cast a shadow shifted down by
        // shadowSize into the extra bottom strip. It is cleared at the setShadowLayer(0, ...) call
        // so later drawables get no shadow.
        paint.setShadowLayer(0.1f, 0, shadowSize, ContextCompat.getColor(context, R.color.shadow_color));
        paint.setColor(0xFFFFFFFF);

        // Crowdsourced vehicles get a small white circle near the top-right corner of the square
        // area for the seeder badge. The badge itself is drawn later, above the real-time
        // indicators.
        if (sourceType == SourceType.CROWDSOURCE) {
            seederIcon = ContextCompat.getDrawable(context, R.drawable.happy_seeder);

            int seederIconWidth = seederIcon.getMinimumWidth();
            int seederIconHeight = seederIcon.getMinimumHeight();

            int smallCircleX = bitmap.getWidth() - marginSize - DimensionUtils.dpToPxInt(2, context);
            int smallCircleY = (int) (seederIconHeight / 2f + marginSize);
            seederIcon.setBounds(new Rect(smallCircleX - seederIconWidth / 2, smallCircleY - seederIconHeight / 2, smallCircleX + seederIconWidth / 2, smallCircleY + seederIconHeight / 2));
            canvas.drawCircle(smallCircleX, smallCircleY, seederIconWidth / 2, paint);
        } else {
            seederIcon = null;
        }

        // The main white disc is centered in the square part of the bitmap, leaving out the bottom
        // shadow strip.
        canvas.drawCircle(outerRadius + marginSize, outerRadius + marginSize, outerRadius, paint);

        paint.setShadowLayer(0, 0, 0, 0);

        if (sourceType == SourceType.GPS || sourceType == SourceType.CROWDSOURCE) {
            realTimeDrawable = ContextCompat.getDrawable(context, R.drawable.vehicle_real_time_big);
            realTimeSmallDrawable = ContextCompat.getDrawable(context, R.drawable.vehicle_real_time_small);
            // The real-time indicator and a BitmapDrawable line icon are stacked vertically as one
            // block centered in the bitmap, with a gap of half the shadow between them. The
            // line-icon branch below uses the mirror of this formula, so both must change
            // together. Example: bitmap height 58, shadow 8, indicator 8, icon 16: block = 8+16+4
            // = 28, so top = (58-28-8)/2 = 11 and the icon starts at 11+8+4 = 23.
            if (realTimeDrawable != null) {
                int realTimeWidth = realTimeDrawable.getMinimumWidth();
                int realTimeHeight = realTimeDrawable.getMinimumHeight();
                if (lineIcon != null && lineIcon instanceof BitmapDrawable)
                    realTimeHeight += lineIcon.getMinimumHeight() + shadowSize / 2;
                int left = (bitmap.getWidth() - realTimeWidth) / 2;
                int top = (bitmap.getHeight() - realTimeHeight - shadowSize) / 2;

                Rect bounds = new Rect(left, top, left + realTimeWidth, top + realTimeDrawable.getMinimumHeight());

                realTimeDrawable.setBounds(bounds);
                realTimeDrawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
                realTimeDrawable.setAlpha(154); // 60%
                realTimeDrawable.draw(canvas);

                // The small indicator shares the big one's bounds, tint and 60% alpha, and is
                // drawn on top of it.
                realTimeSmallDrawable.setBounds(bounds);
                realTimeSmallDrawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
                realTimeSmallDrawable.setAlpha(154); // 60%
                realTimeSmallDrawable.draw(canvas);
            }

            if (seederIcon != null)
                seederIcon.draw(canvas);
        } else {
            realTimeDrawable = null;
        }

        final Rect bounds;
        // Only BitmapDrawable icons keep their minimum size. Any other drawable is stretched over
        // the square the white disc fills.
        if (lineIcon != null && lineIcon instanceof BitmapDrawable) {
            int width = lineIcon.getMinimumWidth();
            int height = lineIcon.getMinimumHeight();
            if (realTimeDrawable != null)
                height += realTimeDrawable.getMinimumHeight() + shadowSize / 2;
            int left = (bitmap.getWidth() - width) / 2;
            int top = (bitmap.getHeight() - height - shadowSize) / 2;
            if (realTimeDrawable != null)
                top += realTimeDrawable.getMinimumHeight() + shadowSize / 2;

            bounds = new Rect(left, top, left + width, top + lineIcon.getMinimumHeight());
        } else {
            bounds = new Rect(marginSize, marginSize, size + marginSize, size + marginSize);
        }

        if (lineIcon != null) {
            // Scheduled vehicles are drawn faded. The alpha, bounds and color filter set here
            // remain on the Drawable passed in after the method returns.
            if (sourceType == SourceType.Schedule) {
                lineIcon.setAlpha(154); // 60%
            } else {
                lineIcon.setAlpha(255);
            }

            lineIcon.setBounds(bounds);
            // SRC_ATOP recolors the icon's opaque pixels with the tint and keeps their alpha.
            lineIcon.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
            lineIcon.draw(canvas);
        }

        return bitmap;
    }

    public static Bitmap getPlacemarkIcon(MapLayerPlacemark item, Context context, boolean selected, Loader.OnLoadCompleteListener<Bitmap> callback) {
        // The layers must be loaded before layout selection, because a layout is only chosen if it
        // has an entry in pinLayers.
        loadLayerBitmaps(context.getResources());

        // The level, in 0..1, is scaled to tenths and rounded up. The clamps below keep any
        // positive value at 1 or more and any value under 1 at 9 or less, so only 0 maps to 0 and
        // only 1 or more maps to 10. Example: 0.01 gives 1, and 0.95 gives ceil(9.5) = 10, then 9.
        int level = (int) Math.ceil(item.getAnnotationInfo().getLevel() * 10);

        final int color = selected ? 0xffBABABA : item.getAnnotationInfo().getColor();
        final int iconColor = selected ? Color.WHITE : item.getAnnotationInfo().getIconColor();
        String icon = item.getAnnotationInfo().getIcon();

        LayoutType layout = LayoutType.DEFAULT;
        // The first supported layout that has layer bitmaps wins. If none match, DEFAULT is used.
        for (LayoutType preferedLayout : item.getAnnotationInfo().getSupportedLayouts()) {
            if (pinLayers.keySet().contains(preferedLayout)) {
                layout = preferedLayout;
                break;
            }
        }

        final boolean hasCheckmark = item.getModelInfo().isReserved();

        if (item.getAnnotationInfo().getLevel() > 0) {
            level = Math.max(level, 1);
        }
        if (item.getAnnotationInfo().getLevel() < 1) {
            level = Math.min(level, 9);
        }

        // Layouts other than LEVEL share one cache slot for all levels.
        if (layout != LayoutType.LEVEL)
            level = -1;

        // Every placemark without an icon name shares the "empty" cache key.
        if (NumberFormatUtils.isEmpty(icon))
            icon = "empty";

        final Pair<LayoutType, String> key = new Pair<>(layout, icon);

        // Lookup goes by color and then by level. Selection changes the fill color, so selected
        // pins are cached separately from unselected ones.
        SparseArray<SparseArray<Bitmap>> colorMap = pinCache.get(key);
        if (colorMap == null) {
            colorMap = new SparseArray<>();
            pinCache.put(key, colorMap);
        } else if (colorMap.get(color) != null && colorMap.get(color).get(level) != null) {
            return colorMap.get(color).get(level);
        }

        return buildPinBitmap(context, key, level, color, iconColor, hasCheckmark, callback);
    }

    /**
     * Decodes only on the first call, guarded by the empty map; later calls do nothing and ignore
     * their Resources.
     */
    private static void loadLayerBitmaps(Resources resources) {
        if (pinLayers.size() == 0) {
            pinLayers.put(LayoutType.LEVEL, new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.bike_pin_shadow),
                    BitmapFactory.decodeResource(resources, R.drawable.bike_pin_outer),
                    BitmapFactory.decodeResource(resources, R.drawable.bike_pin_inner),
            });
            pinLayers.put(LayoutType.PIN, new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.car_pin_shadow),
                    BitmapFactory.decodeResource(resources, R.drawable.car_pin_outer),
                    BitmapFactory.decodeResource(resources, R.drawable.car_pin_inner),
            });
            pinLayers.put(LayoutType.RESERVE, new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.car_pin_reserved_shadow),
                    BitmapFactory.decodeResource(resources, R.drawable.car_pin_reserved_outer),
                    BitmapFactory.decodeResource(resources, R.drawable.car_pin_reserved_inner),
            });
            pinLayers.put(LayoutType.SAVED_LOCATION, new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_big_shadow),
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_big_outer),
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_big_inner),
            });
            pinLayers.put(LayoutType.SAVED_LOCATION_SMALL, new Bitmap[]{
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_small_shadow),
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_small_outer),
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_small_inner),
                    BitmapFactory.decodeResource(resources, R.drawable.pin_location_small_inner_generic),
            });
        }
    }

    private static Bitmap buildPinBitmap(Context context, final Pair<LayoutType, String> key, int level, int color, int iconColor, boolean hasCheckmark, final Loader.OnLoadCompleteListener<Bitmap> callback) {
        // Makes sure the key has a color map before the finished bitmap is stored at the end.
        SparseArray<SparseArray<Bitmap>> colorMap = pinCache.get(key);
        if (colorMap == null) {
            colorMap = new SparseArray<>();
            pinCache.put(key, colorMap);
        }

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        // The outer layer is tinted with the fill color moved 10% toward black.
        final int shadowColor = blendColorsShifted(color, Color.BLACK, .1f);

        PorterDuffColorFilter filterShadow = new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter filterColor = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter filterIconColor = new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_ATOP);

        // This is null for DEFAULT, which has no layers.
        final Bitmap[] layers = pinLayers.get(key.first);

        // The listener empties every cached bitmap for this key, across all colors and levels,
        // then forwards to the caller's callback, so the next getPlacemarkIcon call redraws with
        // the loaded image.
        Pair<?, Bitmap> icon = RouteImageUtility.loadLayerImage(context, key, new Loader.OnLoadCompleteListener<Bitmap>() {
            @Override
            public void onLoadComplete(Loader<Bitmap> loader, Bitmap result) {
                pinCache.get(key).clear();

                if (callback != null)
                    callback.onLoadComplete(loader, result);
            }
        });

        int width = icon.second.getWidth();
        int height = icon.second.getHeight();
        float iconXOffset = 0;
        float dpPixelSize = DimensionUtils.dpToPx(1, context);

        // The canvas is as large as the larger of the icon and the shadow layer. The icon is
        // centered horizontally, while the layers are drawn at the origin.
        if (layers != null) {
            width = Math.max(width, layers[0].getWidth());
            height = Math.max(height, layers[0].getHeight());
            iconXOffset = (width - icon.second.getWidth()) / 2f;
        }

        // The width is at least 32 px, and narrower content is shifted right by half the
        // difference. Example: width 20 gives a 32 px bitmap with a 6 px shift.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(32, width), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        if (width < 32)
            canvas.translate((32 - width) / 2, 0f);

        // Draw order: the shadow layer untinted, the outer layer in the shadow color, the inner
        // layer in the fill color, then the icon in the icon color.
        if (key.first != LayoutType.DEFAULT && layers != null) {
            canvas.drawBitmap(layers[0], 0, 0, paint);
            paint.setColorFilter(filterShadow);
            canvas.drawBitmap(layers[1], 0, 0, paint);
            paint.setColorFilter(filterColor);
            canvas.drawBitmap(layers[2], 0, 0, paint);

            // For SAVED_LOCATION the icon is centered vertically in the layer height, then raised
            // 3 dp.
            if (key.first == LayoutType.SAVED_LOCATION) {
                canvas.translate(0, ((float) (layers[0].getHeight() - icon.second.getHeight())) / 2f - dpPixelSize * 3f);
            }

            paint.setColorFilter(filterIconColor);
            canvas.drawBitmap(icon.second, iconXOffset, 0, paint);

            // The fill gauge redraws the inner layer and the icon with their colors swapped,
            // clipped to a top strip dp * (31 - 3.1 * level) high, so a higher level leaves less
            // of the swapped top. Example: level 0 swaps 31 dp, level 5 swaps 15.5 dp, and level
            // 10 swaps nothing. save and restore keep the clip from reaching the checkmark.
            if (level >= 0) {
                canvas.save();
                canvas.clipRect(0, 0, canvas.getWidth(), dpPixelSize * (31.0f - 3.1f * level));
                paint.setColorFilter(filterIconColor);
                canvas.drawBitmap(layers[2], 0, 0, paint);
                paint.setColorFilter(filterColor);
                canvas.drawBitmap(icon.second, iconXOffset, 0, paint);
                canvas.restore();
            }
        } else {
            // Without layers the icon is drawn alone with no tint filter.
            canvas.drawBitmap(icon.second, iconXOffset, 0, paint);
        }

        if (hasCheckmark) {
            Pair<?, Bitmap> checkMark = RouteImageUtility.loadMapLayerImage(context, "__checkmark", null);
            // The checkmark is drawn last, at the origin, over everything else.
            canvas.drawBitmap(checkMark.second, 0, 0, null);
        }

        if (colorMap.get(color) == null) {
            colorMap.put(color, new SparseArray<Bitmap>());
        }

        // The cached instance itself is returned, so every caller with the same key, color and
        // level shares one Bitmap.
        colorMap.get(color).put(level, bitmap);
        return bitmap;
    }

    public static BitmapDescriptor createShieldIcon(ShieldViewModel shield, int height, Context context) {
        // The model's imageName becomes the label text, borderColor the fill, and strokeColor the
        // text shadow color.
        return createLabelShieldIcon(shield.imageName, shield.borderColor, shield.textColor, shield.scale, shield.strokeColor, height, context);
    }

    public static BitmapDescriptor createLabelShieldIcon(String label, int color, int textColor, float scale, int shadowColor, int height, Context context) {
        Paint paint = null;
        final int textSize = height;
        // All spacing comes from the height: padding is a fifth of it and the border half the
        // padding. Example: height 20 and text width 30 give padding 4, border 2, and an image of
        // 2*(2+4)+30 = 42 by 2*(4+2)+20+2 = 34. The extra 2 px hold the outer shape's downward
        // shadow.
        final float imagePadding = textSize / 5f;
        final float border = imagePadding / 2;
        final float borderRadius = context.getResources().getDimension(R.dimen.shield_border_radius);
        Bitmap image = null;
        final Canvas canvas;

        paint = new Paint();
        paint.setAntiAlias(true);

        paint.setTextSize(textSize);
        paint.setTypeface(FontUtility.getTypeface(context));

        float[] textSizes = new float[2];
        // With a limit of a hundred text heights, breakText measures the label and writes the
        // measured width into textSizes[0], which sets the shield width.
        paint.breakText(label, true, textSize * 100, textSizes);
        int width = (int) (2 * (border + imagePadding) + textSizes[0]);

        int imageWidth = width;
        int imageHeight = (int) (2 * (imagePadding + border) + textSize + 2);
        image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

        canvas = new Canvas(image);

        canvas.drawColor(0);
        // Draw the shield
        {
            RectF rectShield = new RectF(0, 0, canvas.getWidth(), canvas.getHeight() - 2);
            paint.setShadowLayer(0.1f, 0, 2, ContextCompat.getColor(context, R.color.shadow_color));
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rectShield, borderRadius, borderRadius, paint);
        }

        // Draw the inner background
        paint.setShadowLayer(0, 0, 0, 0);
        {
            // The colored inner shape is inset by the border and uses half the corner radius, so
            // the white outer shape shows as a frame.
            RectF rectInnerShield = new RectF(border, border, canvas.getWidth() - border, canvas.getHeight() - border - 2);
            paint.setColor(color);
            canvas.drawRoundRect(rectInnerShield, borderRadius / 2, borderRadius / 2, paint);
        }
        paint.setColor(textColor);

        // Draw the text
        int textX = (int) ((canvas.getWidth() - textSizes[0]) / 2f);
        // The ascent is negative, so this puts the baseline where the glyph box between ascent and
        // descent is centered vertically in the area above the 2 px shadow strip.
        int textY = (int) ((canvas.getHeight() - 2 - paint.descent() - paint.ascent()) / 2f);
        // The text shadow falls down by scale pixels in shadowColor.
        paint.setShadowLayer(0.1f, 0, scale, shadowColor);
        canvas.drawText(label, textX, textY, paint);

        return BitmapDescriptorFactory.fromBitmap(image);
    }

    public static BitmapDescriptor createBitmapShieldFromModel(List<Bitmap> bitmaps, ShieldViewModel shield, int height, Context context) {
        return createBitmapShield(bitmaps, shield.borderColor, shield.textColor, height, context);
    }

    public static BitmapDescriptor createBitmapShield(List<Bitmap> bitmaps, int color, int textColor, int height, Context context) {
        // An empty list gives null.
        if (bitmaps.size() == 0)
            return null;
        final int padding = 4;
        final int maxSize = height;
        // Every bitmap is scaled to one height: the smaller of the requested height and the first
        // bitmap's height. Widths scale in proportion, with 4 px gaps between them. Example:
        // height 24 and bitmaps of 40x20 and 30x30 give target 20, widths 40 and 20, and a total
        // of 64. Integer division truncates, and the draw loop uses the same formula so its widths
        // add up to this total.
        final int targetSize = Math.min(height, bitmaps.get(0).getHeight());

        int totalWidth = 0;
        for (Bitmap bitmap : bitmaps) {
            if (totalWidth > 0) totalWidth += padding;
            totalWidth += bitmap.getWidth() * targetSize / bitmap.getHeight();
        }

        // Padding and border follow the requested height, not the scaled image height.
        final float imagePadding = maxSize / 5f;
        final float border = imagePadding / 2;
        final float borderRadius = context.getResources().getDimension(R.dimen.shield_border_radius);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        int imageWidth = (int) (2 * (border + imagePadding) + totalWidth);
        int imageHeight = (int) (targetSize + 2 * (border + imagePadding) + 2);
        Bitmap image = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(image);

        canvas.drawColor(0);
        // Draw the shield
        {
            RectF rectShield = new RectF(0, 0, canvas.getWidth(), canvas.getHeight() - 2);
            paint.setShadowLayer(0.1f, 0, 2, ContextCompat.getColor(context, R.color.shadow_color));
            paint.setColor(0xFFFFFFFF);
            canvas.drawRoundRect(rectShield, borderRadius, borderRadius, paint);
        }

        // Draw the inner background
        paint.setShadowLayer(0, 0, 0, 0);
        {
            RectF rectInnerShield = new RectF(border, border, canvas.getWidth() - border, canvas.getHeight() - border - 2);
            paint.setColor(color);
            canvas.drawRoundRect(rectInnerShield, borderRadius / 2, borderRadius / 2, paint);
        }

        // Every image is recolored with textColor, keeping its alpha, and filtered for smoother
        // scaling.
        paint.setColorFilter(new PorterDuffColorFilter(textColor, PorterDuff.Mode.SRC_ATOP));
        paint.setFilterBitmap(true);
        int currentPosition = 0;
        for (Bitmap bitmap : bitmaps) {
            int scaledWidth = bitmap.getWidth() * targetSize / bitmap.getHeight();
            float left = imagePadding + border + currentPosition;
            float top = imagePadding + border;
            canvas.drawBitmap(bitmap, null, new RectF(left, top, left + scaledWidth, top + targetSize), paint);
            currentPosition += scaledWidth + padding;
        }

        return BitmapDescriptorFactory.fromBitmap(image);
    }

    /**
     * Creates an arrow icon rotated by the given angle, drawn with a white
     * outline around the colored stroke.
     */
    public static BitmapDescriptor createDirectionArrowIcon(final int color, float draw, Resources res) {
        int size = res.getDimensionPixelSize(R.dimen.direction_arrow_size);
        Paint paint;
        // The white outline adds a third of the stroke width on each side. Example: size 10 gives
        // a stroke of 7 and a white stroke of about 11.67.
        final float strokeWidth = 3.5f * size / 5f;
        final float strokeOuterWidth = strokeWidth / 3f;
        paint = new Paint();
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAntiAlias(true);
        Bitmap bm = Bitmap.createBitmap(size * 6, size * 6, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bm);
        canvas.drawColor(0);

        canvas.rotate(draw, size * 3, size * 3);

        final android.graphics.Path arrowPath = new android.graphics.Path();

        // At angle 0 the tip is at (3s, 2s), above the center. The arms run to (2s, 3s) and (4s,
        // 3s) and the shaft runs down to (3s, 5s). The path goes back up the shaft to the tip so
        // the right arm joins as one stroke.
        arrowPath.moveTo(size * 2, size * 3);
        arrowPath.lineTo(size * 3, size * 2);
        arrowPath.lineTo(size * 3, size * 5);
        arrowPath.lineTo(size * 3, size * 2);
        arrowPath.lineTo(size * 4, size * 3);

        paint.setColor(0xffffffff);
        paint.setStrokeWidth(strokeWidth + strokeOuterWidth * 2);
        canvas.drawPath(arrowPath, paint);
        paint.setColor(color);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawPath(arrowPath, paint);
        return BitmapDescriptorFactory.fromBitmap(bm);
    }

    /**
     * Per-channel interpolation like blendColors, except each step is truncated toward zero before
     * being added. Alpha is read with a signed shift: for two opaque colors both alphas are -1,
     * the difference is 0, and -1 << 24 still yields 0xFF. Example: 0xFF3366CC toward black at 0.1
     * gives 51-5, 102-10 and 204-20, which is 0xFF2E5CB8.
     */
    public static int blendColorsShifted(int color1, int color2, float ratio) {
        int a = color1 >> 24;
        int r = (color1 >> 16) & 0xFF;
        int g = (color1 >> 8) & 0xFF;
        int b = color1 & 0xFF;

        return (a + (int) (((color2 >> 24) - a) * ratio)) << 24
                | (r + (int) ((((color2 >> 16) & 0xFF) - r) * ratio)) << 16
                | (g + (int) ((((color2 >> 8) & 0xFF) - g) * ratio)) << 8
                | (b + (int) (((color2 & 0xFF) - b) * ratio));
    }

    public static Bitmap createCircularBitmap(Context context, Bitmap bitmap, int circleColor, int tint) {
        Resources res = context.getResources();

        int largeIconWidth = bitmap.getWidth();
        int largeIconHeight = bitmap.getHeight();

        // From Honeycomb on, the canvas takes the platform's notification large-icon size;
        // otherwise it keeps the bitmap's own size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Use the notification large icon size
            largeIconWidth = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
            largeIconHeight = res.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        }

        // Draw a filled circle and center the bitmap in it
        float x = largeIconWidth / 2f;
        float y = largeIconHeight / 2f;
        // The circle fits the shorter side. The bitmap is centered without scaling and tinted, so
        // a bitmap larger than the canvas is cut off at its edges.
        float outerRadius = Math.min(x, y);

        Bitmap largeIconBitmap = Bitmap.createBitmap(largeIconWidth, largeIconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(largeIconBitmap);
        Paint targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        targetPaint.setColor(circleColor);
        canvas.drawCircle(x, y, outerRadius, targetPaint);

        float left = (largeIconBitmap.getWidth() - bitmap.getWidth()) / 2f;
        float top = (largeIconBitmap.getHeight() - bitmap.getHeight()) / 2f;
        targetPaint.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_ATOP));
        canvas.drawBitmap(bitmap, left, top, targetPaint);

        return largeIconBitmap;
    }

    public static void tintBackground(final View background, int colorId) {
        tintBackground(background, colorId, false);
    }

    public static void tintBackground(final View background, int colorId, boolean isColor) {
        // When isColor is false, colorId is a color resource id and is resolved here; when it is
        // true, it is already an ARGB value.
        int color = !isColor ? ContextCompat.getColor(background.getContext(), colorId) : colorId;
        Drawable backgroundDrawable = background.getBackground();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && backgroundDrawable instanceof RippleDrawable) {
            // Ripple backgrounds are tinted as a whole
        } else if (backgroundDrawable instanceof LayerDrawable) {
            // For a layered background only the first layer is tinted.
            backgroundDrawable = ((LayerDrawable) backgroundDrawable).getDrawable(0);
        }
        backgroundDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static BitmapDescriptor createBlankIcon(Context context) {
        // The icon is an empty square at least 20 px wide and 20 dp where that is larger.
        int size = Math.max(20, DimensionUtils.dpToPxInt(20, context));
        return BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444));
    }

    public static Bitmap createSmallPinIcon(Context context, String iconName, int color) {
        // Loads the layers first, since this reads the SAVED_LOCATION_SMALL layers.
        loadLayerBitmaps(context.getResources());

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);

        // An empty name falls back to the generic icon name, which also selects the fourth,
        // generic inner layer below.
        if (NumberFormatUtils.isEmpty(iconName))
            iconName = "pin-location-small-icon-generic";

        final int shadowColor = blendColorsShifted(color, Color.BLACK, .1f);

        PorterDuffColorFilter filterShadow = new PorterDuffColorFilter(shadowColor, PorterDuff.Mode.SRC_ATOP);
        PorterDuffColorFilter filterColor = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);

        final Bitmap[] layers = pinLayers.get(LayoutType.SAVED_LOCATION_SMALL);

        // An icon found by name is sized to its intrinsic bounds and recolored white. When no icon
        // is found, a ColorDrawable in the pin color is used instead.
        Drawable icon = ViewUtils.getDrawableByName(context, iconName);
        if (icon == null) {
            icon = new ColorDrawable(color);
        } else {
            icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
            icon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        }

        int width = layers[0].getWidth();
        int height = layers[0].getHeight();

        float dpPixelSize = DimensionUtils.dpToPx(1, context);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        canvas.drawBitmap(layers[0], 0, 0, paint);
        paint.setColorFilter(filterShadow);
        canvas.drawBitmap(layers[1], 0, 0, paint);
        paint.setColorFilter(filterColor);
        if ("pin-location-small-icon-generic".equals(iconName))
            canvas.drawBitmap(layers[3], 0, 0, paint);
        else
            canvas.drawBitmap(layers[2], 0, 0, paint);

        // Centers the icon in the pin, then raises it 2 dp.
        canvas.translate((width - icon.getIntrinsicWidth()) / 2.0f, (height - icon.getIntrinsicHeight()) / 2.0f - dpPixelSize * 2.0f);

        icon.draw(canvas);

        return bitmap;
    }

    public static Bitmap createFavoriteIcon(Context context, Placemark.FavoriteType type) {
        // mutate() gives this Drawable its own state, so the color filter doesn't carry over to
        // other Drawables loaded from the same resource.
        Drawable icon = ContextCompat.getDrawable(context, type.getIconId()).mutate();
        icon.setColorFilter(ContextCompat.getColor(context, R.color.primary), PorterDuff.Mode.SRC_ATOP);
        final int size = DimensionUtils.dpToPxInt(48, context);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xfff5f5f5);
        canvas.drawCircle(size / 2, size / 2, size / 2, paint);

        // The inset comes from the icon width alone and is used on all four sides, so the icon is
        // drawn in a centered square. Example: size 144 and icon width 72 give bounds of 36..108
        // on both axes.
        final int iconLeft = (size - icon.getIntrinsicWidth()) / 2;
        icon.setBounds(iconLeft, iconLeft, size - iconLeft, size - iconLeft);
        icon.draw(canvas);

        return bitmap;
    }
}
