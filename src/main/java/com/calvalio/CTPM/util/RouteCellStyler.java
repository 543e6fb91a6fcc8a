/*
 * Fills in the views of a route cell from a NearbyRoute: the route name and optional branch code
 * in the route's text color, the left and right route images, and the short name. setServiceText
 * also resizes the route number and changes its container's top padding, so the route number
 * view's parent must be a View.
 */
package com.calvalio.CTPM.util;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;

public class RouteCellStyler {
    public static void setRouteLabels(TextView textRoute, TextView textBranch, NearbyRoute service) {
        setRouteLabelsWithSize(textRoute, textBranch, service, true);
    }

    /**
     * textRoute may be null, but textBranch is used in both branches, so it must not be.
     */
    public static void setRouteLabelsWithSize(TextView textRoute, TextView textBranch,
                                              NearbyRoute service, boolean resize) {
        if (textRoute != null) {
            setServiceText(textRoute, service.getName(), service, resize);
            textRoute.setContentDescription(service.getName());
        }
        if (service.getCurrentDirection() != null
                && !NumberFormatUtils.isEmpty(service.getCurrentDirection().getBranchCode())) {
            setServiceText(textBranch, service.getCurrentDirection().getBranchCode(), service, resize);
            textBranch.setVisibility(View.VISIBLE);
            final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) textBranch.getLayoutParams();
            // With no short name, the branch label gets a bottom margin equal to its top margin;
            // otherwise it sits flush at the bottom.
            if (NumberFormatUtils.isEmpty(service.getShortName())) {
                lp.bottomMargin = lp.topMargin;
            } else {
                lp.bottomMargin = 0;
            }
        } else {
            textBranch.setVisibility(View.GONE);
        }
    }

    public static void setServiceText(TextView textView, CharSequence text, NearbyService service, boolean resize) {
        int textColor = service.getTextColor();
        // The pressed and unpressed states use the same color, so pressing the cell does not
        // recolor the label.
        textView.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_pressed},
                new int[]{android.R.attr.state_pressed}}, new int[]{textColor, textColor}));
        textView.setText(text);
        // Only the route number view of a NearbyRoute is resized; branch labels and other views
        // keep their text size and padding.
        if (textView.getId() == R.id.route_number && service instanceof NearbyRoute && resize) {
            NearbyRoute route = (NearbyRoute) service;

            final View container = (View) textView.getParent();

            int paddingLeft = container.getPaddingLeft();
            int paddingRight = container.getPaddingRight();
            int paddingBottom = container.getPaddingBottom();
            int paddingTop;
            // Small text gets the subtitle size and an 11 dp top padding, other text the title
            // size and 6 dp; the other three paddings are kept.
            if (route.isSmallText()) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources()
                        .getDimension(R.dimen.subtitle));
                paddingTop = (int) DimensionUtils.dpToPx(11, textView.getContext());
            } else {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getResources()
                        .getDimension(R.dimen.title));
                paddingTop = (int) DimensionUtils.dpToPx(6, textView.getContext());
            }
            container.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }
    }

    public static void setRouteImages(ImageView imageLeft, ImageView imageRight,
                                      TextView textRoute, NearbyRoute service, android.support.v4.content.Loader.OnLoadCompleteListener<Bitmap> loadCallback) {
        if (service.getImageLeft() != null) {
            // Clearing the bitmap first keeps a reused view from showing the previous route's
            // image while the new one loads.
            imageLeft.setImageBitmap(null);
            imageLeft.setVisibility(View.VISIBLE);
            imageLeft.setColorFilter(service.getTextColor());
            RouteImageUtility.loadNearbyRouteImage(imageLeft.getContext(), service, imageLeft,
                    textRoute, true, loadCallback);
        } else {
            imageLeft.setVisibility(View.GONE);
        }

        if (service.getImageRight() != null) {
            imageRight.setImageBitmap(null);
            imageRight.setVisibility(View.VISIBLE);
            imageRight.setColorFilter(service.getTextColor());
            RouteImageUtility.loadNearbyRouteImage(imageRight.getContext(), service, imageRight,
                    textRoute, false, loadCallback);
        } else {
            imageRight.setVisibility(View.GONE);
        }

        // getShortName must not be null; an empty short name leaves the text set earlier in place.
        if (service.getShortName().length() > 0) {
            textRoute.setText(service.getShortName());
        }
        // Value 2 is ViewCompat's IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip both
        // images and the route label.
        android.support.v4.view.ViewCompat.setImportantForAccessibility(imageLeft, 2);
        android.support.v4.view.ViewCompat.setImportantForAccessibility(imageRight, 2);
        android.support.v4.view.ViewCompat.setImportantForAccessibility(textRoute, 2);
    }
}
