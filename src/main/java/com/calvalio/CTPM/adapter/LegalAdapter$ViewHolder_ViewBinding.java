/*
 * Binds the four views of a LegalAdapter row (title, license text, date and link button) by id
 * into a LegalAdapter.ViewHolder, and unbind nulls them along with the held target. The lookups
 * throw if the row lacks any of the ids, and a second unbind throws because target has already
 * been cleared.
 */
package com.calvalio.CTPM.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class LegalAdapter$ViewHolder_ViewBinding<T extends LegalAdapter.ViewHolder> implements Unbinder {
    protected T target;

    public LegalAdapter$ViewHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.title = Utils.findRequiredViewAsType(source, R.id.legal_title, "field 'title'", TextView.class);
        target.text = Utils.findRequiredViewAsType(source, R.id.legal_text, "field 'text'", TextView.class);
        target.date = Utils.findRequiredViewAsType(source, R.id.legal_date, "field 'date'", TextView.class);
        target.button = Utils.findRequiredViewAsType(source, R.id.legal_url, "field 'button'", Button.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.title = null;
        target.text = null;
        target.date = null;
        target.button = null;

        this.target = null;
    }
}
