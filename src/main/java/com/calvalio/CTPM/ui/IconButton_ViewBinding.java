/*
 * Binds IconButton's four child views by id into its protected fields and clears them again on
 * unbind. findRequiredViewAsType fails when a view is missing or of another type, so the layout
 * must contain all four ids. unbind may run only once, since a second call finds no target and
 * throws.
 */
package com.calvalio.CTPM.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class IconButton_ViewBinding<T extends IconButton> implements Unbinder {
    protected T target;

    public IconButton_ViewBinding(T target, View source) {
        this.target = target;

        target.iconLeft = Utils.findRequiredViewAsType(source, R.id.icon_button_icon_left, "field 'iconLeft'", ImageView.class);
        target.iconRight = Utils.findRequiredViewAsType(source, R.id.icon_button_icon_right, "field 'iconRight'", ImageView.class);
        target.title = Utils.findRequiredViewAsType(source, R.id.icon_button_title, "field 'title'", TextView.class);
        target.subtitle = Utils.findRequiredViewAsType(source, R.id.icon_button_subtitle, "field 'subtitle'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.iconLeft = null;
        target.iconRight = null;
        target.title = null;
        target.subtitle = null;

        this.target = null;
    }
}
