/*
 * Connects an OverlappingLinesDialog to its inflated layout: three views are stored in the
 * dialog's fields and clicks on the "not sure" view go to onNotSureClicked. unbind clears the
 * fields and that listener, and a second call throws.
 */
package com.calvalio.CTPM.dialog;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class OverlappingLinesDialog_ViewBinding<T extends OverlappingLinesDialog> implements Unbinder {
    protected T target;

    private View notSureView;

    public OverlappingLinesDialog_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        // image is stored as a plain View with no cast, so any view type works there.
        view = Utils.findRequiredView(source, R.id.image, "field 'image'");
        target.image = view;
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.subtitle, "field 'subtitle'", TextView.class);
        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recycler_view, "field 'recyclerView'", RecyclerView.class);
        // This view is bound only for its click; the dialog keeps no field for it, so it is held
        // here for unbind.
        view = Utils.findRequiredView(source, R.id.not_sure, "method 'onNotSureClicked'");
        notSureView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNotSureClicked();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        target.image = null;
        target.subtitle = null;
        target.recyclerView = null;

        // Detaching the listener stops the view from holding the dialog through the click handler.
        notSureView.setOnClickListener(null);
        notSureView = null;

        this.target = null;
    }
}
