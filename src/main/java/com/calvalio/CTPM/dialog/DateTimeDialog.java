/*
 * Runs a date and time chooser as a dialog with a spinner of three positions and two buttons that
 * open the platform date and time pickers. One Calendar holds the chosen moment: setDate seeds it,
 * the picker callbacks change its fields, and updateLabels shows it on the buttons. When the
 * dialog is dismissed, by either button or any other way, onDismiss reports to the listener: no
 * date for position 0, otherwise the calendar's time, with the flag true only for position 2.
 * setListener must be called before showing, and setDate and setArriveBy before the view is
 * created, since onViewCreated reads them once to pick the starting position.
 */
package com.calvalio.CTPM.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import com.calvalio.CTPM.R;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog extends BaseLayoutDialog implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {
    @BindView(R.id.picker_type)
    protected Spinner typePicker;
    @BindView(R.id.picker_date)
    protected Button datePicker;
    @BindView(R.id.picker_time)
    protected Button timePicker;

    /**
     * Starts at the current moment, so the buttons show now until a date is set or picked.
     */
    private Calendar calendar = Calendar.getInstance();
    private DateTimeListener listener;
    private boolean arriveBy;
    /**
     * Becomes true only when setDate gets a non-null date; onViewCreated uses it to start on
     * position 1 instead of 0.
     */
    private boolean dateSet;

    public void setListener(DateTimeListener listener) {
        this.listener = listener;
    }

    public DateTimeDialog() {
        super(R.layout.date_time_picker, R.string.date_time);
    }

    public void setArriveBy(final boolean arriveBy) {
        this.arriveBy = arriveBy;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The buttons only close the dialog; the result is delivered in onDismiss
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        return super.createBuilder(savedInstanceState)
                .setPositiveButton(R.string.ok, onClick)
                .setNegativeButton(R.string.cancel, onClick)
                .create();
    }

    /**
     * A null date is ignored, leaving both the calendar and dateSet unchanged.
     */
    public void setDate(final Date date) {
        if (date != null) {
            calendar.setTime(date);
            dateSet = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // arriveBy takes precedence over dateSet: with both set, the spinner starts at 2; with
        // only a date it starts at 1; with neither it starts at 0.
        int type;
        if (arriveBy) {
            type = 2;
        } else if (dateSet) {
            type = 1;
        } else {
            type = 0;
        }

        // The binding routes spinner selections to onTypeSelected, which resets the calendar to
        // now when position 0 is selected.
        typePicker.setSelection(type);
        this.updateLabels();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Recreated by the system (after a rotation or a restart), the dialog has no listener, so
        // the chosen time would be dropped; it closes instead and the user picks again.
        if (listener == null) {
            dismiss();
            return;
        }

        // The instanceof check keeps the cast from failing if the base class builds another kind
        // of dialog.
        if (super.getDialog() instanceof AlertDialog) {
            int primaryTextColor = ContextCompat.getColor(super.getContext(), R.color.secondary_text_color);
            ((AlertDialog) super.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(primaryTextColor);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Both buttons' click handlers are empty, so Cancel reports the current selection just as
        // OK does. typePicker is null once the bindings are cleared, and that case reports
        // nothing.
        if (listener != null && typePicker != null) {
            int type = typePicker.getSelectedItemPosition();
            // Position 0 sends a null date with false; position 1 sends the calendar time with
            // false; position 2 sends it with true.
            if (type == 0) {
                listener.onDateTimeSelected(null, false);
            } else {
                listener.onDateTimeSelected(calendar.getTime(), type == 2);
            }
        }
    }

    @OnClick({R.id.picker_date, R.id.picker_time})
    public void onDateTimeClick(final View view) {
        Context context = new ContextThemeWrapper(super.getActivity(), R.style.DialogStyle);

        if (view == datePicker) {
            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, which is the form DatePickerDialog expects, so it is
            // passed unchanged.
            int month = calendar.get(Calendar.MONTH);
            int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            new DatePickerDialog(context, R.style.DialogStyle, this, year, month, dayOfMonth).show();
        } else if (view == timePicker) {
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            new TimePickerDialog(context, R.style.DialogStyle, this, hour, minute, DateFormat.is24HourFormat(context))
                    .show();
        }
    }

    @OnItemSelected(R.id.picker_type)
    public void onTypeSelected(final int type) {
        // Only position 0 resets the calendar to now; moving to 1 or 2 keeps whatever date and
        // time were already chosen.
        if (type == 0) {
            calendar.setTime(new Date());
            updateLabels();
        }
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute change; the date part and the seconds stay as they were.
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        // Picking a time while on position 0 moves the spinner to 1, so the choice is reported on
        // dismiss instead of being dropped as a null date.
        if (typePicker.getSelectedItemPosition() == 0) {
            typePicker.setSelection(1);
        }
        updateLabels();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        if (typePicker.getSelectedItemPosition() == 0) {
            typePicker.setSelection(1);
        }
        updateLabels();
    }

    private void updateLabels() {
        // Formats the same calendar value twice, with the device's long date format and its time
        // format.
        Context context = this.datePicker.getContext();
        if (context == null) {
            return;
        }

        String datePattern = android.text.format.DateFormat.getLongDateFormat(context).format(calendar.getTime());
        String timePattern = android.text.format.DateFormat.getTimeFormat(context).format(calendar.getTime());

        datePicker.setText(datePattern);
        timePicker.setText(timePattern);
    }

    /**
     * Receives the result from onDismiss; date is null when the spinner was left on position 0.
     */
    public interface DateTimeListener {
        void onDateTimeSelected(final Date date, final boolean arriveBy);
    }
}
