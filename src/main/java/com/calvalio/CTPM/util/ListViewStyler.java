/*
 * Static helpers that colour a ListView from one route or service colour. applyColor draws
 * coloured dividers, and applyStyle swaps the dividers for a pressed highlight. Both end with
 * applyEdgeColor, which only has an effect from Android 10 (API 29) on. setMaxHeight writes
 * MaxHeightScrollView's private maxHeight field through reflection.
 */
package com.calvalio.CTPM.util;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.ListView;

import com.calvalio.CTPM.ui.MaxHeightScrollView;

import java.lang.reflect.Field;

/**
 * Styles lists in the colour of a route or a service: dividers, the pressed row and the glow at
 * the scroll edges.
 */
public class ListViewStyler {
    /**
     * Opacity of the pressed-row highlight, out of 255.
     */
    private static final int PRESSED_ALPHA = 0x33;

    /**
     * Rows separated by a 1 dp line in the colour.
     */
    public static void applyColor(ListView listView, int color) {
        applyColor(listView, color, 1);
    }

    /**
     * Rows separated by a line in the colour, dividerDp thick.
     */
    public static void applyColor(ListView listView, int color, int dividerDp) {
        listView.setDivider(new ColorDrawable(color));
        // Example: 1 dp at density 3 gives a 3 px divider.
        listView.setDividerHeight(DimensionUtils.dpToPxInt(dividerDp, listView.getContext()));
        applyEdgeColor(listView, color);
    }

    /**
     * Rows without dividers, highlighted in a light shade of the colour while pressed.
     */
    public static void applyStyle(ListView listView, int color) {
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Keeps the colour's RGB and replaces its alpha; for example, 0xFF1E88E5 gives 0x331E88E5.
        int pressed = Color.argb(PRESSED_ALPHA, Color.red(color), Color.green(color), Color.blue(color));
        StateListDrawable selector = new StateListDrawable();
        selector.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressed));
        // The empty state set matches every state and StateListDrawable uses the first match, so
        // this entry must come after the pressed one.
        selector.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
        listView.setSelector(selector);
        applyEdgeColor(listView, color);
    }

    /**
     * Caps the scroll view at maxHeight px; MATCH_PARENT lifts the cap.
     */
    public static void setMaxHeight(MaxHeightScrollView scrollView, int maxHeight) {
        // A negative height gives no cap: the largest size a measure spec can hold.
        int height = maxHeight < 0 ? View.MEASURED_SIZE_MASK : maxHeight;
        // If the field is missing or cannot be written, the method returns without a layout
        // request and the old cap stays.
        try {
            Field field = MaxHeightScrollView.class.getDeclaredField("maxHeight");
            field.setAccessible(true);
            field.setInt(scrollView, height);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            return;
        }
        // Measures again so the new cap takes effect.
        scrollView.requestLayout();
    }

    private static void applyEdgeColor(ListView listView, int color) {
        // setEdgeEffectColor exists only from API 29; on older versions the default edge glow
        // stays.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            listView.setEdgeEffectColor(color);
        }
    }
}
