/*
 * Connects a TopicCaptionCellHolder to its layout by looking up four required views by id
 * (cell_background, text, delete and separator) into the holder's fields, typing text as a
 * RelativeTimeTextView. unbind nulls all four and then the target.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RelativeTimeTextView;

public class TopicCaptionCellHolder_ViewBinding<T extends TopicCaptionCellHolder> implements Unbinder {
  protected T target;

  public TopicCaptionCellHolder_ViewBinding(T target, View source) {
    this.target = target;

    target.background = Utils.findRequiredView(source, R.id.cell_background, "field 'background'");
    target.text = Utils.findRequiredViewAsType(source, R.id.text, "field 'text'", RelativeTimeTextView.class);
    target.delete = Utils.findRequiredView(source, R.id.delete, "field 'delete'");
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise find nothing to clear.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.background = null;
    target.text = null;
    target.delete = null;
    target.separator = null;

    this.target = null;
  }
}
