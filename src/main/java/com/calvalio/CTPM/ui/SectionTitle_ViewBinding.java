/*
 * Binds SectionTitle's title TextView by id when constructed and clears it on unbind; because
 * unbind also drops the target, a second unbind throws IllegalStateException.
 */
package com.calvalio.CTPM.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SectionTitle_ViewBinding<T extends SectionTitle> implements Unbinder {
    protected T target;

    public SectionTitle_ViewBinding(T target, View source) {
        this.target = target;

        // A missing view or one of the wrong type fails here, at bind time, rather than later.
        target.titleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'titleText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.titleText = null;

        this.target = null;
    }
}
