/*
 * Connects AlarmDeltaDialog's view fields to the views with matching ids in an inflated layout,
 * and clears them again. Required lookups fail when a view is missing or of another type. The
 * picker and text field are looked up as optional, so either may stay null, which is why the
 * dialog null-checks both. unbind clears every field and may run once only.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.HorizontalNumberPicker;

public class AlarmDeltaDialog_ViewBinding<T extends AlarmDeltaDialog> implements Unbinder {
    protected T target;

    public AlarmDeltaDialog_ViewBinding(T target, View source) {
        this.target = target;

        target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
        target.mainImage = Utils.findRequiredViewAsType(source, R.id.main_image, "field 'mainImage'", ImageView.class);
        target.bellMask = Utils.findRequiredViewAsType(source, R.id.bell_mask, "field 'bellMask'", ImageView.class);
        target.bell = Utils.findRequiredViewAsType(source, R.id.bell, "field 'bell'", ImageView.class);
        target.focusHelper = Utils.findRequiredView(source, R.id.focus_helper, "field 'focusHelper'");
        target.topText = Utils.findRequiredViewAsType(source, R.id.delta_text_top, "field 'topText'", TextView.class);
        // Optional: a layout without these ids leaves the fields null instead of failing.
        target.deltaPicker = Utils.findOptionalViewAsType(source, R.id.delta_picker, "field 'deltaPicker'", HorizontalNumberPicker.class);
        target.deltaText = Utils.findOptionalViewAsType(source, R.id.delta_picker_text, "field 'deltaText'", EditText.class);
        target.bottomText = Utils.findRequiredViewAsType(source, R.id.delta_text_bottom, "field 'bottomText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind finds the target already cleared and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.titleText = null;
        target.mainImage = null;
        target.bellMask = null;
        target.bell = null;
        target.focusHelper = null;
        target.topText = null;
        target.deltaPicker = null;
        target.deltaText = null;
        target.bottomText = null;
        this.target = null;
    }
}
