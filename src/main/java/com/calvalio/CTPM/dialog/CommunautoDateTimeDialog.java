/*
 * Lets the user choose the start and end of a vehicle reservation within a time range, using two
 * horizontal date pickers. The caller sets the range, colour and listener before the dialog is
 * shown, since onViewCreated and onStart read them. The start picker spans the whole range, while
 * the end picker first begins one hour after the range start and then follows each chosen start by
 * 30 minutes. Confirming passes both picker values to the listener; cancelling does nothing.
 */
package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.HorizontalDatePicker;

import java.util.Calendar;

public class CommunautoDateTimeDialog extends BaseLayoutDialog implements DialogInterface.OnClickListener {
    protected @BindView(R.id.start_time)
    HorizontalDatePicker startTime;
    protected @BindView(R.id.end_time)
    HorizontalDatePicker endTime;
    protected @BindView(R.id.until)
    TextView until;

    private long minTime, maxTime;
    /**
     * Used for the pickers' selected background and the positive button text.
     */
    private int selectedColor = 0xFF30B566;
    private Listener listener;

    private Calendar calendar = Calendar.getInstance();

    public interface Listener {
        void onRangeSelected(long startTime, long endTime);
    }

    public CommunautoDateTimeDialog() {
        super(R.layout.communauto_date_time_picker, R.string.reserve_vehicle_from);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Times are epoch milliseconds, as formatDate compares them with System.currentTimeMillis;
     * they must be set before the views are created.
     */
    public void setRange(long min, long max) {
        calendar.setTimeInMillis(min);
        minTime = min;
        maxTime = max;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super
                .createBuilder(savedInstanceState)
                .setPositiveButton(R.string.reserve_vehicle, this)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startTime.setMinDate(minTime);
        startTime.setMaxDate(maxTime);
        startTime.setSelectedBackgroundColor(selectedColor);
        startTime.setOnValueChangedListener(new HorizontalDatePicker.OnValueChangedListener() {
            @Override
            public void onValueChanged(HorizontalDatePicker valuePicker, long oldVal, long newVal) {
                // Each new start moves the end minimum to 30 minutes later, e.g. a 10:00 start
                // allows no end before 10:30.
                endTime.setMinDate(newVal + 30 * DateUtils.MINUTE_IN_MILLIS);
            }
        });

        endTime.setSelectedBackgroundColor(selectedColor);
        // Initial end minimum, one hour after the range start, until the start picker changes.
        endTime.setMinDate(minTime + DateUtils.HOUR_IN_MILLIS);
        endTime.setMaxDate(maxTime);

        String maxTimeText = formatDate(maxTime);
        // Lowercases the first character so the date reads mid-sentence inside the label.
        String untilText = maxTimeText.substring(0, 1).toLowerCase() + maxTimeText.substring(1);
        until.setText(super.getString(R.string.vehicle_available_until, untilText));
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated by the system (after a rotation or a restart), the dialog has neither the
        // listener nor the range the caller set, so a confirmed range would be dropped; it closes
        // instead and the user starts the reservation again.
        if (listener == null) {
            dismiss();
            return;
        }
        if (super.getDialog() instanceof AlertDialog) {
            // Greys the negative button and gives the positive one the selected colour.
            final int disabledColor = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
            ((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(disabledColor);
            ((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(selectedColor);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (listener != null) listener.onRangeSelected(startTime.getValue(), endTime.getValue());
    }

    /**
     * Day counts come from dividing epoch milliseconds by a day, so they follow UTC days. A
     * difference under 2 gives a relative date-time string, and anything later gives an absolute
     * date-time.
     */
    private String formatDate(long when) {
        return (int) (when / DateUtils.DAY_IN_MILLIS) - (int) (System.currentTimeMillis() / DateUtils.DAY_IN_MILLIS) < 2
                ? DateUtils.getRelativeDateTimeString(super.getActivity(), when, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 7, 8).toString()
                : DateUtils.formatDateTime(getContext(), when, 65561);
    }
}
