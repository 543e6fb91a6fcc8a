/*
 * Assigns each view of a SummaryRidingCellHolder row to the holder's protected fields by id, and
 * clears them again on unbind. All seven lookups are required and fail with the quoted field name
 * when a view is missing. unbind throws if it is called a second time.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SummaryRidingCellHolder_ViewBinding<T extends SummaryRidingCellHolder> implements Unbinder {
    protected T target;

    public SummaryRidingCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        // grabber and arrow are declared as plain View, so they need no type cast. The other
        // fields are cast to their declared widget classes.
        target.grabber = Utils.findRequiredView(source, R.id.grabber, "field 'grabber'");
        target.image = Utils.findRequiredViewAsType(source, R.id.main_image, "field 'image'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
        target.arrow = Utils.findRequiredView(source, R.id.arrow_image, "field 'arrow'");
        target.miniDetail = Utils.findRequiredViewAsType(source, R.id.mini_detail, "field 'miniDetail'", TextView.class);
        target.action = Utils.findRequiredViewAsType(source, R.id.action_button, "field 'action'", ImageButton.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // The target is null only after an earlier unbind, so a repeated call is reported as an
        // error.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.grabber = null;
        target.image = null;
        target.title = null;
        target.subtitle = null;
        target.arrow = null;
        target.miniDetail = null;
        target.action = null;

        // Clearing the target last makes any later unbind call throw.
        this.target = null;
    }
}
