/*
 * Connects a NewTopicButtonCellHolder to its layout. The constructor looks up the required view
 * with id text as a TextView and stores it in buttonText; unbind clears that field and then the
 * target.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class NewTopicButtonCellHolder_ViewBinding<T extends NewTopicButtonCellHolder> implements Unbinder {

    protected T target;

    public NewTopicButtonCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.buttonText = Utils.findRequiredViewAsType(source, R.id.text, "field 'buttonText'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // unbind may run only once: a second call finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.buttonText = null;

        this.target = null;
    }
}
