/*
 * Turns incoming push intents into system notifications. The "alarm-dismiss" category cancels a
 * posted alarm. Any other push with a title or body gets a notification built from title, body, a
 * JSON payload and a sound, which the "alert" and "alarm" handlers then adjust, also choosing its
 * tag and tap target. The tag, with the fixed id 0, decides replacement: a new notification with
 * an existing tag replaces the old one. If the payload names an icon, the notification is posted
 * from the image loader's callback; otherwise it is posted at once.
 */
package com.calvalio.CTPM;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.Loader;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class TransitBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Called only for its effect; the returned instance is discarded.
        TransitLib.getInstance(context);
        Bundle extras = intent.getExtras();
        String title = extras.getString("title");
        String body = extras.getString("body");
        String category = extras.getString("category");
        String sound = extras.getString("sound");
        // Cancels tag "alarm_"+alarmId with id 0, matching the tag handleAlarm builds; an alarmId
        // of 7 cancels "alarm_7".
        if ("alarm-dismiss".equalsIgnoreCase(category)) {
            int id = extras.getInt("alarmId");
            NotificationManagerCompat.from(context).cancel("alarm_" + id, 0);
        } else if (!NumberFormatUtils.isEmpty(title) || !NumberFormatUtils.isEmpty(body)) {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder
                    .setSmallIcon(R.drawable.ic_stat_notify)
                    .setContentTitle((CharSequence) title)
                    .setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.primary))
                    .setWhen(System.currentTimeMillis())
                    .setShowWhen(true)
                    .setAutoCancel(true);

            // Only Lollipop and later put the notification in the "Transit" group.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                builder.setGroup("Transit");
            }

            // The body is both the collapsed text and the expanded BigTextStyle text.
            if (!NumberFormatUtils.isEmpty(body)) {
                builder.setContentText((CharSequence) body);
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                bigTextStyle.bigText(body);
                builder.setStyle(bigTextStyle);
            }

            JSONObject payload;
            // An absent or empty payload becomes an empty object. Malformed JSON also becomes one,
            // after the raw string and the exception are logged. The handlers below therefore
            // always read a non-null object and fall back to their defaults.
            try {
                String jsonString = extras.getString("payload");
                payload = NumberFormatUtils.isEmpty(jsonString) ? new JSONObject() : new JSONObject(jsonString);
            } catch (JSONException e) {
                payload = new JSONObject();
                com.crashlytics.android.Crashlytics crashlytics = com.crashlytics.android.Crashlytics.getInstance();
                if (crashlytics != null) {
                    crashlytics.core.setString("json", extras.getString("payload"));
                    crashlytics.core.logException(e);
                }
            }

            // Any name other than the three listed uses the fallback resource; a named sound also
            // sets priority 2 and defaults 2.
            if (!NumberFormatUtils.isEmpty(sound)) {
                // bundled sounds are addressed by their raw resource id
                String base = "android.resource://" + context.getPackageName() + "/";
                Uri soundUri;
                if ("chime.caf".equalsIgnoreCase(sound)) {
                    soundUri = Uri.parse(base + "2131099650");
                } else if ("ding.caf".equalsIgnoreCase(sound)) {
                    soundUri = Uri.parse(base + "2131099651");
                } else if ("ding-ding-ding.caf".equalsIgnoreCase(sound)) {
                    soundUri = Uri.parse(base + "2131099652");
                } else {
                    soundUri = Uri.parse(base + "2131099648");
                }
                builder.setSound(soundUri).setPriority(2).setDefaults(2);
            }

            // Below Honeycomb, the notification gets a content intent that opens TransitActivity;
            // the alert and alarm handlers may replace it.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                Intent startActivityIntent = new Intent(context, TransitActivity.class);
                PendingIntent pending = PendingIntent.getActivity(context, 0, startActivityIntent, 0);
                builder.setContentIntent(pending);
            }

            // the title (the body when there is no title) serves as the notification tag unless a
            // handler supplies one
            if ("alert".equalsIgnoreCase(category)) {
                title = handleAlert(context, builder, payload);
            } else if ("alarm".equalsIgnoreCase(category)) {
                title = handleAlarm(context, builder, payload);
            } else if (title == null) {
                title = body;
            }
            // loadRouteIcon returns true when it will post from its callback, so each notification
            // is posted exactly once. A null title, as from an alert without a route id, posts
            // nothing.
            if (title != null && !loadRouteIcon(context, builder, payload, title)) {
                showNotification(context, title, builder.build());
            }
            // Reached for every push with a title or body, including those that posted nothing.
            setResultCode(-1);
        }
    }

    /**
     * The category argument is the tag; posting an existing tag replaces the earlier notification,
     * so two alerts for route 12 both use "alert_12".
     */
    private void showNotification(Context context, String category, Notification notification) {
        NotificationManagerCompat.from(context).notify(category, 0, notification);
    }

    private String handleAlert(Context context, final NotificationCompat.Builder builder, JSONObject payload) {
        int globalRouteId = addRouteAction(context, builder, payload);

        // A missing severity defaults to "100" and counts as above 2. Example: 1 sets the lights,
        // 2 adds nothing, and 3 or the default sets priority -1.
        int severity = Integer.parseInt(payload.optString("severity", "100"));
        if (severity < 2) {
            builder.setLights(-16711936, 1000, 1000);
        } else if (severity > 2) {
            builder.setPriority(-1);
        }

        // Tag "alert_"+routeId, or null when the payload has no route id.
        return globalRouteId != -1 ? "alert_" + globalRouteId : null;
    }

    private String handleAlarm(Context context, final NotificationCompat.Builder builder, JSONObject payload) {
        String category;
        // Defaults to -1 when absent; the tag is still built from it, giving "alarm_-1".
        int id = payload.optInt("alarm_id", -1);
        int direction = payload.optInt("direction_type");
        int globalRouteId = payload.optInt("global_route_id");
        String grouping = payload.optString("grouping_headsign");
        double latitude = payload.optDouble("latitude");
        double longitude = payload.optDouble("longitude");
        category = "alarm_" + id;
        Intent intent = new Intent(context, TransitActivity.class);
        intent.putExtra("alarm_id", id);
        intent.putExtra("direction_type", direction);
        intent.putExtra("global_route_id", globalRouteId);
        intent.putExtra("grouping_headsign", grouping);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(TransitActivity.class);
        stackBuilder.addNextIntent(intent);
        // The alarm id is the request code, so different alarms keep separate PendingIntents;
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one with the same id.
        PendingIntent pending = stackBuilder.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT);

        // Only a real alarm id gets the tap target, priority and lights, and has its scheduled
        // alarm dismissed.
        if (id != -1) {
            NearbyRoute route = ScheduleAlarm.getRouteForAlarm(id);
            if (route != null) {
                // Dismissal is skipped when no route is stored for the alarm.
                ScheduleAlarm.dismissAlarm(id, route, null);
            }
            builder.setContentIntent(pending).setPriority(1).setCategory("alarm").setLights(-16711936, 1000, 1000);
        }
        return category;
    }

    private int addRouteAction(Context context, NotificationCompat.Builder builder, JSONObject payload) {
        // Tries the snake_case key first, then camelCase; values are parsed from strings, and -1
        // means no route.
        int globalRouteId = Integer.parseInt(payload.optString("global_route_id", "-1"));
        if (globalRouteId == -1) {
            globalRouteId = Integer.parseInt(payload.optString("globalRouteId", "-1"));
        }
        if (globalRouteId != -1) {
            Intent intent = new Intent(context, TransitActivity.class);
            intent.putExtra("alert_global_route_id", globalRouteId);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addParentStack(TransitActivity.class);
            stackBuilder.addNextIntent(intent);
            // The route id is the request code, so each route keeps its own PendingIntent; the
            // same intent serves both the tap and the "see more" action.
            PendingIntent pending = stackBuilder.getPendingIntent(globalRouteId, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pending);
            builder.addAction(
                    R.drawable.ic_more_white_24dp,
                    context.getString(R.string.see_more),
                    pending);
        }
        return globalRouteId;
    }

    private boolean loadRouteIcon(final Context context, final NotificationCompat.Builder builder, JSONObject payload, final String category) {
        // Colours are hex strings without '#'. The foreground defaults to "ffffff", and a missing
        // background falls back to the primary colour.
        String foregroundColor = payload.optString("icon_foreground_color", "ffffff");
        String backgroundColor = payload.optString("icon_background_color");
        final int foreground = Color.parseColor("#" + foregroundColor);
        final int color = NumberFormatUtils.isEmpty(backgroundColor) ? android.support.v4.content.ContextCompat.getColor(context, R.color.primary) : Color.parseColor("#" + backgroundColor);
        String imageUrl = payload.optString("icon");
        // Without an icon URL, the caller posts immediately.
        if (NumberFormatUtils.isEmpty(imageUrl)) {
            return false;
        }

        // The builder is finished in the callback. If the bitmap comes back null, the notification
        // is still posted without a large icon.
        RouteImageUtility.loadImage(context, imageUrl, RouteImageUtility.RouteImageType.PUSH_ICON, false, 1f,
                new Loader.OnLoadCompleteListener<Bitmap>() {
                    @Override
                    public void onLoadComplete(Loader<Bitmap> loader, Bitmap data) {
                        if (data != null) {
                            Bitmap bitmap = MapIconRenderer.createCircularBitmap(context, data, color, foreground);
                            builder.setLargeIcon(bitmap);
                        }
                        showNotification(context, category, builder.build());
                    }
                });
        return true;
    }
}
