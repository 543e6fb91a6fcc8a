/*
 * Binds the subscribe button of TopicSubscribeCellHolder and forwards its clicks to
 * onSubscribeClick, then undoes both in unbind. The view is kept in its own field so unbind can
 * remove the listener after the holder's field is nulled.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.IconButton;

public class TopicSubscribeCellHolder_ViewBinding<T extends TopicSubscribeCellHolder> implements Unbinder {
    protected T target;

    private View viewSubscribeButton;

    public TopicSubscribeCellHolder_ViewBinding(final T target, View source) {
        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.alert_push_button, "field 'subscribeButton' and method 'onSubscribeClick'");
        target.subscribeButton = Utils.castView(view, R.id.alert_push_button, "field 'subscribeButton'", IconButton.class);
        viewSubscribeButton = view;
        // DebouncingOnClickListener drops rapid repeat clicks, so a double tap opens one dialog.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onSubscribeClick();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.subscribeButton = null;

        // Removing the listener stops the view from keeping a reference to the holder after
        // unbinding.
        viewSubscribeButton.setOnClickListener(null);
        viewSubscribeButton = null;

        this.target = null;
    }
}
