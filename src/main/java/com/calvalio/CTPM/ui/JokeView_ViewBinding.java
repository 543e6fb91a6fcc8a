/*
 * Looks up JokeView's title, text and attribution views by id and stores them in its protected
 * fields, and unbind nulls them. A missing id or wrong view type makes the lookup fail, and
 * calling unbind twice throws because the target is already cleared.
 */
package com.calvalio.CTPM.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class JokeView_ViewBinding<T extends JokeView> implements Unbinder {
    protected T target;

    public JokeView_ViewBinding(T target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.joke_title, "field 'title'", TextView.class);
        target.content = Utils.findRequiredViewAsType(source, R.id.joke_text, "field 'content'", TextView.class);
        target.powerBy = Utils.findRequiredViewAsType(source, R.id.joke_power, "field 'powerBy'", TextView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.content = null;
        target.powerBy = null;

        this.target = null;
    }
}
