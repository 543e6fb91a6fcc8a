/*
 * Binds the holder's title field to the row's title TextView, failing when that ID is missing or
 * is of another type, and nulls it on unbind.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class TopicTitleCellHolder_ViewBinding<T extends TopicTitleCellHolder> implements Unbinder {
    protected T target;

    public TopicTitleCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A repeated unbind throws, because target is already cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;

        this.target = null;
    }
}
