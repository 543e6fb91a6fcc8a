/*
 * Shows a dialog where the user picks a number of minutes, for a reminder or for a walk time,
 * using a horizontal picker on API 11+ or a text field otherwise. The static show methods work out
 * the upper bound from the scheduled item's start and turn the seconds value into minutes. They
 * then build the picker colours, configure a new instance and show it, and fill the bottom
 * walk-time message. That message comes from the cached SchedulesScreen.pendingScrollIndex or from
 * a walking-only RoutingTask. Setters store into fields and also push to views already bound, so
 * they work before and after onViewCreated; while started, a Timer lowers the picker maximum each
 * minute.
 */
package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.screen.SchedulesScreen;
import com.calvalio.CTPM.service.ResultCallback;
import com.calvalio.CTPM.service.RoutingTask;
import com.calvalio.CTPM.ui.HorizontalNumberPicker;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the TextWatcher of the fallback EditText, so typed values are clamped to
 * minValue..maxValue before they reach delta.
 */
public class AlarmDeltaDialog extends BaseLayoutDialog implements TextWatcher {
    protected @BindView(R.id.title)
    TextView titleText;
    protected @BindView(R.id.main_image)
    ImageView mainImage;
    protected @BindView(R.id.bell_mask)
    ImageView bellMask;
    protected @BindView(R.id.bell)
    ImageView bell;
    protected @BindView(R.id.focus_helper)
    View focusHelper;
    protected @BindView(R.id.delta_text_top)
    TextView topText;
    /**
     * Bound as optional, so it can be null; every use checks it together with the API level.
     */
    protected @BindView(R.id.delta_picker)
    HorizontalNumberPicker deltaPicker;
    /**
     * Text-field alternative to the picker, also optional; used in onViewCreated only when the
     * picker branch is not taken.
     */
    protected @BindView(R.id.delta_picker_text)
    EditText deltaText;
    protected @BindView(R.id.delta_text_bottom)
    TextView bottomText;

    private NearbyRoute route;
    /**
     * Bounds in minutes; showDialog overwrites both before showing, and onViewCreated resets
     * minValue by type.
     */
    private int minValue = 0, maxValue = 9;
    /**
     * Selected minutes, updated by the picker listener, afterTextChanged, the ticker and setDelta,
     * and handed to the listener by both buttons.
     */
    private int delta;
    /**
     * Walk time in minutes forwarded to the picker's setDefaultValue; -1 while none is known.
     */
    private int defaultValue = -1;
    private ColorStateList textColors;
    private int positiveButtonText = R.string.schedule_alarm_set_reminder;
    private String departureTime, destination, bottomMessage;
    /**
     * Set when updateTopText runs with no activity attached, so onAttach can redo the update
     * later.
     */
    private boolean pendingUpdate;
    private AlarmDeltaDialogType type;
    private Listener listener;
    /**
     * Created by startTicker in onStart and cancelled in onStop.
     */
    private Timer timer;

    public AlarmDeltaDialog() {
        super(R.layout.delta_picker);
    }

    /**
     * Selects the top-text sentence, the minimum value, the default when delta is 0 and whether
     * the title and bell are shown.
     */
    public enum AlarmDeltaDialogType {
        CustomWalk,
        BeforeLeaving,
        BeforeDeparture,
    }

    public interface Listener {
        /**
         * which is 1 for the positive and 2 for the negative button, not the DialogInterface
         * BUTTON constants; delta is in minutes.
         */
        void onResult(DialogInterface dialog, int which, int delta);
    }

    /**
     * Without a start stop it uses the route's current-direction stop, so nearbyRoute must then be
     * non-null; the stored alarm delta for that route and stop is passed on as the seconds value.
     */
    public static void show(TransitActivity activity, ScheduleItem item, AlarmDeltaDialogType type, NearbyRoute nearbyRoute,
                            Stop startStop, boolean save, String departureTime, Listener listener) {
        if (startStop == null) startStop = nearbyRoute.getCurrentDirection().getStop();
        showDialog(activity, item, type, nearbyRoute, startStop, null, save, ScheduleAlarm.getAlarmDelta(nearbyRoute, startStop), departureTime, listener);
    }

    /**
     * Takes a ready start label and seconds value; showDialog still derives the stop from the
     * route's current direction when a route is given.
     */
    public static void showWithMinutes(TransitActivity activity, ScheduleItem item, AlarmDeltaDialogType type, NearbyRoute nearbyRoute,
                                       String startString, boolean save, int seconds, String departureTime, Listener listener) {
        showDialog(activity, item, type, nearbyRoute, null, startString, save, seconds, departureTime, listener);
    }

    public static void showDialog(TransitActivity activity, ScheduleItem item, AlarmDeltaDialogType type, NearbyRoute nearbyRoute,
                                  Stop startStop, String startString, boolean save, int seconds, String departureTime, Listener listener) {
        // With an item and save false, the bound is the whole minutes until the item starts,
        // capped at 60, e.g. 23.7 minutes left gives 23; otherwise it is 60.
        final int maxValue = item != null && !save
                ? Math.min(60, (int) Math.floor((item.getStartTime() - System.currentTimeMillis()) / DateUtils.MINUTE_IN_MILLIS))
                : 60;

        if (startStop == null && nearbyRoute != null) startStop = nearbyRoute.getCurrentDirection().getStop();
        if (startString == null && startStop != null) startString = startStop.getName();
        // Seconds become whole minutes by integer division, e.g. 330 becomes 5; -1 means no stored
        // value and becomes 0, which onViewCreated replaces by a per-type default.
        int delta = seconds;
        if (delta >= 0) delta /= 60;
        else if (delta == -1) delta = 0;

        int iconColor = nearbyRoute != null ? nearbyRoute.getPathColor() : ContextCompat.getColor(activity, R.color.primary);
        // The first matching state set wins: black with none of pressed, selected or focused,
        // black when pressed, the route path colour when selected, the route text colour when
        // focused; without a route, primary and white are used.
        ColorStateList list = new ColorStateList(new int[][]{
                {-android.R.attr.state_pressed, -android.R.attr.state_selected, -android.R.attr.state_focused},
                {android.R.attr.state_pressed},
                {android.R.attr.state_selected},
                {android.R.attr.state_focused},
        }, new int[]{
                Color.BLACK,
                Color.BLACK,
                iconColor,
                nearbyRoute != null ? nearbyRoute.getTextColor() : ContextCompat.getColor(activity, R.color.white),
        });

        final AlarmDeltaDialog dialog = new AlarmDeltaDialog();
        dialog.setRoute(nearbyRoute);
        dialog.setTextColors(list);
        dialog.setType(type);
        dialog.setDepartureTime(departureTime);
        if (startString != null) dialog.setDestination(startString);
        if (save) dialog.setPositiveButtonText(R.string.save);
        dialog.setMinValue(0);
        dialog.setMaxValue(maxValue);
        // Clamped to the bound, e.g. a stored 15 minutes with 8 minutes left gives 8.
        dialog.setDelta(Math.min(maxValue, delta));
        dialog.setListener(listener);
        // An IllegalStateException from show or the steps after it ends the method quietly, with
        // no bottom message set.
        try {
            dialog.show(activity.getSupportFragmentManager(), null);

            // pendingScrollIndex caches the walk minutes: a value from 1 to 90 is reused directly,
            // while 0, negatives or values above 90 lead to a new routing request.
            if (SchedulesScreen.pendingScrollIndex <= 0 || SchedulesScreen.pendingScrollIndex > 90) {
                // Routing runs only when the user location and stop are known and distanceBetween
                // gives less than 10000; otherwise the bottom message is hidden.
                if (activity.getUserLocation() == null || startStop == null || !(DistanceUtils.distanceBetween(activity.getUserLocation().getLatLng(), startStop.getLocation()) < 10000.0F)) {
                    dialog.setBottomMessage("", -1);
                } else {
                    RoutingRequest request = new RoutingRequest();
                    request.setStart(activity.getUserLocation());
                    request.setEnd(startStop.getPlacemark());
                    request.setWalkingOnly(true);
                    request.setDate(new Date());
                    // The callback runs after the dialog is already showing and writes the result
                    // to the shared cache, so later dialogs skip routing.
                    RoutingTask task = new RoutingTask(activity, request, new ResultCallback<RoutingRequest>() {
                        @Override
                        public void onResult(RoutingRequest result) {
                            if (result == null || result.getError() != null || result.getPlans().length <= 0) {
                                dialog.setBottomMessage("", -1);
                                return;
                            }

                            // The first plan's duration, in milliseconds, rounded up to whole
                            // minutes, e.g. 7 minutes 10 seconds gives 8.
                            SchedulesScreen.pendingScrollIndex = (int) Math.ceil(result.getPlans()[0].getDuration() / (double) DateUtils.MINUTE_IN_MILLIS);
                            // Walks over 90 minutes show no message, and because the cached value
                            // is then above 90 the next dialog routes again.
                            if (SchedulesScreen.pendingScrollIndex <= 90) {
                                String message = walkTimeText(activity);
                                // Besides the text, this sets delta to the walk minutes when delta
                                // is still 0.
                                dialog.setBottomMessage(message, SchedulesScreen.pendingScrollIndex);
                                dialog.setDefaultValue(SchedulesScreen.pendingScrollIndex);
                            } else {
                                dialog.setBottomMessage("", -1);
                            }
                        }
                    });
                    task.execute();
                }
            } else {
                String message = walkTimeText(activity);
                dialog.setBottomMessage(message, SchedulesScreen.pendingScrollIndex);
                dialog.setDefaultValue(SchedulesScreen.pendingScrollIndex);
            }
        } catch (IllegalStateException e) {
            return;
        }
    }

    /**
     * Reads the cached walk minutes, chooses the zero, one or multiple word, e.g. 8 uses
     * multiple_minute, and wraps it in the walk-to-stop sentence.
     */
    private static String walkTimeText(Context ctx) {
        int textId;
        switch (SchedulesScreen.pendingScrollIndex) {
            case 0:
                textId = R.string.zero_minute;
                break;
            case 1:
                textId = R.string.one_minute;
                break;
            default:
                textId = R.string.multiple_minute;
                break;
        }

        return ctx.getString(R.string.schedule_alarm_x_minute_walk_to_stop, ctx.getString(R.string.n_min, SchedulesScreen.pendingScrollIndex, ctx.getString(textId)));
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setRoute(NearbyRoute route) {
        this.route = route;
    }

    public void setType(AlarmDeltaDialogType type) {
        this.type = type;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Read only in onCreateDialog, so it must be set before the dialog is created.
     */
    public void setPositiveButtonText(int resId) {
        this.positiveButtonText = resId;
    }

    /**
     * Both buttons report the delta current at click time; which is 1 or 2 as set here, and
     * nothing is reported when no listener is set.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super
                .createBuilder(savedInstanceState)
                .setPositiveButton(super.getResources().getString(positiveButtonText), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onResult(dialog, 1, delta);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) listener.onResult(dialog, 2, delta);
                    }
                })
                .create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateTopText();

        // Applies a bottom message that setBottomMessage stored before the views existed.
        if (NumberFormatUtils.isEmpty(bottomMessage)) {
            bottomText.setVisibility(View.GONE);
        } else {
            bottomText.setText(bottomMessage);
            bottomText.setVisibility(View.VISIBLE);
        }

        // Zero means nothing chosen yet: departure reminders default to 5 minutes (or maxValue when
        // less time is left), leaving reminders to 1, while a custom walk may stay at 0.
        switch (type) {
            case BeforeDeparture: {
                minValue = 1;
                delta = delta == 0 ? Math.min(5, maxValue) : delta;
                break;
            }
            case BeforeLeaving: {
                minValue = 1;
                delta = delta == 0 ? 1 : delta;
                break;
            }
            case CustomWalk: {
                minValue = 0;
                break;
            }
        }

        // The picker is used on API 11+ when the layout has it; otherwise the EditText, validated
        // by this class as its TextWatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && deltaPicker != null) {
            deltaPicker.setMinValue(minValue);
            deltaPicker.setMaxValue(maxValue);
            deltaPicker.setNumberOfValues(60);
            deltaPicker.setValue(delta);
            // May still be -1 if no walk time was known yet; setDefaultValue updates the picker
            // later.
            deltaPicker.setDefaultValue(defaultValue);
            if (textColors != null) deltaPicker.setTextColor(textColors);
            deltaPicker.setOnValueChangedListener(new HorizontalNumberPicker.OnValueChangedListener() {
                @Override
                public void onValueChanged(HorizontalNumberPicker picker, int oldVal, int newVal) {
                    delta = newVal;
                    updateTopText();
                }
            });
        } else if (deltaText != null) {
            // The text is set before the watcher is added, so this initial value is not passed
            // through afterTextChanged.
            deltaText.setText(String.valueOf(delta));
            deltaText.addTextChangedListener(this);
            if (textColors != null) deltaText.setTextColor(textColors);
        }

        // A custom walk shows only the picker and texts; the reminder types show the title and a
        // bell tinted with the route colour.
        if (type == AlarmDeltaDialogType.CustomWalk) {
            titleText.setVisibility(View.GONE);
            bell.setVisibility(View.GONE);
            bellMask.setVisibility(View.GONE);
        } else {
            if (type == AlarmDeltaDialogType.BeforeDeparture && route != null) {
                // The vehicle image is loaded only for departure reminders with a route; the other
                // reminder type keeps the layout's image.
                RouteImageUtility.loadImageInto(super.getContext(), route.getVehicleImage(), RouteImageUtility.RouteImageType.PUSH_ICON, mainImage);
            }
            ViewCompat.setAlpha(mainImage, 0.7f);
            titleText.setVisibility(View.VISIBLE);
            bell.setVisibility(View.VISIBLE);
            bellMask.setVisibility(View.VISIBLE);
            // SRC_ATOP tints only the bell's drawn pixels with the colour, leaving transparent
            // areas clear.
            bell.setColorFilter(route != null ? route.getColor() : ContextCompat.getColor(getContext(), R.color.primary), PorterDuff.Mode.SRC_ATOP);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Redoes a top-text update deferred while no activity was attached, once topText is bound.
        if (pendingUpdate && topText != null) {
            pendingUpdate = false;
            updateTopText();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (super.getDialog() instanceof AlertDialog) {
            // Greys the negative button and gives the positive one the selected colour from
            // textColors, the same one setTextColors uses.
            final int disabledColor = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
            ((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(disabledColor);
            final int enabledColor = textColors.getColorForState(new int[]{android.R.attr.state_selected}, textColors.getDefaultColor());
            ((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(enabledColor);
        }

        // Moves initial focus to the helper view rather than the picker or text field.
        focusHelper.requestFocus();
        // A new Timer is started on each onStart, and onStop cancels it.
        startTicker();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the minute ticks while the dialog is not visible.
        if (timer != null) timer.cancel();
    }

    // Lowers the picker's maximum by one at each full minute, as time runs towards departure
    public void startTicker() {
        // The delay before the first tick is the milliseconds already elapsed in the current
        // minute, e.g. 20000 at 20 seconds past, and then one tick per minute follows.
        final long start = System.currentTimeMillis() % DateUtils.MINUTE_IN_MILLIS;

        final Runnable tick = new Runnable() {
            @Override
            public void run() {
                // Runs on the Timer thread, so picker changes are posted to the UI thread; once
                // the maximum reaches 0, or with no picker, the timer is cancelled.
                if (deltaPicker != null && deltaPicker.getMaxValue() > 0) {
                    deltaPicker.post(new Runnable() {
                        @Override
                        public void run() {
                            deltaPicker.setMaxValue(deltaPicker.getMaxValue() - 1);
                            // A selection above the lowered maximum steps down by one and is
                            // copied to delta, e.g. maximum 10 with value 10 becomes 9 and 9.
                            if (deltaPicker.getValue() > deltaPicker.getMaxValue()) {
                                deltaPicker.setValue(deltaPicker.getValue() - 1);
                                delta = deltaPicker.getValue();
                            }
                        }
                    });
                } else {
                    timer.cancel();
                }
            }
        };

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tick.run();
            }
        }, start, DateUtils.MINUTE_IN_MILLIS);
    }

    /**
     * Applied to whichever views exist; before binding it only stores the colours for
     * onViewCreated and onStart.
     */
    public void setTextColors(ColorStateList textColors) {
        this.textColors = textColors;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && deltaPicker != null) {
            deltaPicker.setTextColor(this.textColors);
        }
        if (deltaText != null) {
            deltaText.setTextColor(this.textColors);
        }
        // Casts to AlertDialog, which onCreateDialog builds, to recolour the positive button with
        // the selected colour.
        if (super.getDialog() != null) {
            final int enabledColor = this.textColors.getColorForState(new int[]{android.R.attr.state_selected}, this.textColors.getDefaultColor());
            ((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(enabledColor);
        }
    }

    /**
     * Before binding this only stores the value; afterwards it also updates the picker or field
     * and the top text.
     */
    public void setDelta(int delta) {
        this.delta = delta;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && deltaPicker != null) {
            deltaPicker.setValue(this.delta);
        }
        if (deltaText != null) {
            deltaText.setText(String.valueOf(this.delta));
        }

        if (topText != null) updateTopText();
    }

    public void setDefaultValue(int defaultValue) {
        // Stored only on API 11+, since only the picker shows a default value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.defaultValue = defaultValue;
            if (deltaPicker != null) {
                deltaPicker.setDefaultValue(defaultValue);
            }
        }
    }

    /**
     * Re-runs afterTextChanged on the field so its current text is clamped to the new bound at
     * once.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && deltaPicker != null) {
            deltaPicker.setMaxValue(maxValue);
        }
        if (deltaText != null) {
            afterTextChanged(deltaText.getText());
        }
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && deltaPicker != null) {
            deltaPicker.setMinValue(minValue);
        }
        if (deltaText != null) {
            afterTextChanged(deltaText.getText());
        }
    }

    public void setDestination(String destination) {
        this.destination = destination;
        // A null destination hides the top text entirely.
        if (topText != null) updateTopText();
    }

    private void updateTopText() {
        // getString needs an attached fragment, so without an activity the update waits for
        // onAttach.
        if (super.getActivity() == null) {
            pendingUpdate = true;
            return;
        }

        if (destination == null) {
            topText.setVisibility(View.GONE);
            return;
        }

        int textId;
        // The word follows delta: 0 uses zero_minute, 1 uses one_minute and any other value
        // multiple_minute.
        switch (delta) {
            case 0:
                textId = R.string.zero_minute;
                break;
            case 1:
                textId = R.string.one_minute;
                break;
            default:
                textId = R.string.multiple_minute;
                break;
        }

        String numString = super.getString(textId);
        if (type == AlarmDeltaDialogType.BeforeDeparture) {
            // The departure sentence includes the departure time only when one was given.
            if (!NumberFormatUtils.isEmpty(departureTime)) {
                topText.setText(super.getString(R.string.schedule_alarm_minutes_to_departure, numString, departureTime));
            } else {
                topText.setText(super.getString(R.string.minutes_before_departure, numString));
            }
        } else if (type == AlarmDeltaDialogType.BeforeLeaving) {
            topText.setText(super.getString(R.string.minutes_before_i_need_to_leave, numString));
        } else if (type == AlarmDeltaDialogType.CustomWalk) {
            topText.setText(super.getString(R.string.minutes_to_get_to, numString, destination));
        }
        topText.setVisibility(View.VISIBLE);
    }

    public void setBottomMessage(String message, int minutesWalking) {
        bottomMessage = message;
        // Before binding only the field is set, and onViewCreated shows it later.
        if (bottomText != null) {
            if (NumberFormatUtils.isEmpty(bottomMessage)) {
                bottomText.setVisibility(View.GONE);
            } else {
                bottomText.setText(bottomMessage);
                bottomText.setVisibility(View.VISIBLE);
            }
        }
        // A positive walk time replaces delta only while delta is still 0, clamped to maxValue,
        // e.g. walk 12 with maximum 8 gives 8; -1 never changes it.
        if (minutesWalking > 0 && delta == 0) {
            setDelta(Math.min(maxValue, minutesWalking));
        }
    }

    // TextWatcher

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * An out-of-range number is replaced by the bound through setText, which calls this method
     * again while it is registered, and that call stores the bound. Empty or non-numeric text
     * throws NumberFormatException, which is ignored, so delta keeps its last value.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (deltaText != null) {
            try {
                int current = Integer.valueOf(s.toString());
                if (current > maxValue) {
                    deltaText.setText(String.valueOf(maxValue));
                } else if (current < minValue) {
                    deltaText.setText(String.valueOf(minValue));
                } else {
                    delta = current;
                }
            } catch (NumberFormatException e) {
            }
        }
    }
}
