/*
 * Fills the view fields of a suggestion row's holder when it is constructed. Utils looks up each
 * view in source by id and required type, and the quoted field name labels the exception it throws
 * when a view is missing or has another type.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

/**
 * Binds the icon, the two text lines and the directions button of a suggestion row; unbind clears
 * them and can run only once.
 */
public class RecyclerAdapter$SuggestionHolder_ViewBinding<T extends RecyclerAdapter.SuggestionHolder> implements Unbinder {
    /**
     * After unbind this is null, which is how a second unbind is detected.
     */
    protected T target;

    public RecyclerAdapter$SuggestionHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.icon = Utils.findRequiredViewAsType(source, R.id.suggestion_icon, "field 'icon'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.suggestion_title, "field 'title'", TextView.class);
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.suggestion_subtitle, "field 'subtitle'", TextView.class);
        target.directions = Utils.findRequiredViewAsType(source, R.id.suggestion_directions, "field 'directions'", ImageView.class);
    }

    @Override
    public void unbind() {
        // Copied to a local so the check and the clearing below act on the same target.
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.icon = null;
        target.title = null;
        target.subtitle = null;
        target.directions = null;

        this.target = null;
    }
}
