package com.calvalio.CTPM;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.calvalio.CTPM.service.WidgetService;

import java.util.HashSet;
import java.util.Set;

/**
 * The home-screen widget of nearby departures. It records which widget ids exist, in the
 * "Transit" preferences, and starts WidgetService, which loads the departures and draws every
 * recorded widget.
 */
public class TransitAppWidgetProvider extends AppWidgetProvider {
    private static final String WIDGET_IDS = "widget_ids";

    /**
     * The ids of the widgets currently placed, as strings.
     */
    public static Set<String> getWidgetIds(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
        // A copy, since the set returned by the preferences must not be modified.
        return new HashSet<>(preferences.getStringSet(WIDGET_IDS, new HashSet<String>()));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Set<String> ids = getWidgetIds(context);
        // The ids are kept in a set, so updating the same widget again adds nothing.
        for (int id : appWidgetIds) {
            ids.add(String.valueOf(id));
        }
        // apply updates the in-memory preferences at once, so WidgetService sees the new ids even
        // before the disk write ends.
        saveWidgetIds(context, ids);
        startUpdate(context);
    }

    /**
     * A resized widget is drawn again, since the number of rows and columns follows its size.
     */
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        startUpdate(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // The service is not restarted; the remaining widgets keep what they show.
        Set<String> ids = getWidgetIds(context);
        for (int id : appWidgetIds) {
            ids.remove(String.valueOf(id));
        }
        saveWidgetIds(context, ids);
    }

    @Override
    public void onDisabled(Context context) {
        // The last widget is gone. An empty set reads the same through getWidgetIds as a missing
        // key.
        saveWidgetIds(context, new HashSet<String>());
    }

    private static void saveWidgetIds(Context context, Set<String> ids) {
        context.getSharedPreferences("Transit", Context.MODE_PRIVATE).edit().putStringSet(WIDGET_IDS, ids).apply();
    }

    private static void startUpdate(Context context) {
        context.startService(new Intent(context, WidgetService.class));
    }
}
