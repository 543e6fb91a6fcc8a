/*
 * Connects a DateTimeDialog to its inflated layout: each of three views is looked up by id, cast
 * and stored in the dialog's field, and its events are sent to the dialog's handlers. The raw
 * views are also kept here so unbind can detach those listeners and null the fields, after which
 * the binding cannot be used again.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class DateTimeDialog_ViewBinding<T extends DateTimeDialog> implements Unbinder {
    protected T target;

    private View typePickerView;
    private View datePickerView;
    private View timePickerView;

    public DateTimeDialog_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // findRequiredView throws if the id is absent from the layout; the text names the field
        // and method in that error.
        view = Utils.findRequiredView(source, R.id.picker_type, "field 'typePicker' and method 'onTypeSelected'");
        target.typePicker = Utils.castView(view, R.id.picker_type, "field 'typePicker'", Spinner.class);
        typePickerView = view;
        ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View itemView, int position, long id
            ) {
                target.onTypeSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        view = Utils.findRequiredView(source, R.id.picker_date, "field 'datePicker' and method 'onDateTimeClick'");
        target.datePicker = Utils.castView(view, R.id.picker_date, "field 'datePicker'", Button.class);
        datePickerView = view;
        // Both buttons call the same handler, which tells them apart by comparing the clicked view
        // with the bound datePicker and timePicker fields.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDateTimeClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.picker_time, "field 'timePicker' and method 'onDateTimeClick'");
        target.timePicker = Utils.castView(view, R.id.picker_time, "field 'timePicker'", Button.class);
        timePickerView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onDateTimeClick(v);
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A null target means unbind already ran, so a second call fails instead of clearing
        // twice.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Nulling typePicker makes DateTimeDialog.onDismiss skip its listener after unbinding.
        target.typePicker = null;
        target.datePicker = null;
        target.timePicker = null;

        ((AdapterView<?>) typePickerView).setOnItemSelectedListener(null);
        typePickerView = null;
        datePickerView.setOnClickListener(null);
        datePickerView = null;
        timePickerView.setOnClickListener(null);
        timePickerView = null;

        this.target = null;
    }
}
