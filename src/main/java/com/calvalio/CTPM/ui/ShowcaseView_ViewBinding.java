/*
 * Binds ShowcaseView's content, title, text and button fields by id when constructed, and clears
 * all four on unbind. Because unbind also drops the target, calling it twice throws
 * IllegalStateException.
 */
package com.calvalio.CTPM.ui;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class ShowcaseView_ViewBinding<T extends ShowcaseView> implements Unbinder {
    protected T target;

    public ShowcaseView_ViewBinding(T target, View source) {
        this.target = target;

        // content is looked up as a plain View; the other three are checked against their TextView
        // or Button types.
        target.content = Utils.findRequiredView(source, R.id.showcase_content, "field 'content'");
        target.title = Utils.findRequiredViewAsType(source, R.id.showcase_title, "field 'title'", TextView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.showcase_text, "field 'text'", TextView.class);
        target.button = Utils.findRequiredViewAsType(source, R.id.showcase_button, "field 'button'", Button.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind after the target was cleared.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.content = null;
        target.title = null;
        target.text = null;
        target.button = null;

        // Dropping the target makes this binding single-use.
        this.target = null;
    }
}
