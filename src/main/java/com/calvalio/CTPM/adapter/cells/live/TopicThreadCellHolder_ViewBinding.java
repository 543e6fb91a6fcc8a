/*
 * Assigns TopicThreadCellHolder's comment and avatar fields from their row IDs, failing if either
 * ID is absent, and nulls both on unbind.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.AvatarView;

public class TopicThreadCellHolder_ViewBinding<T extends TopicThreadCellHolder> implements Unbinder {
    protected T target;

    public TopicThreadCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        target.comment = Utils.findRequiredView(source, R.id.comment, "field 'comment'");
        // The avatar must be an AvatarView, or the typed lookup fails.
        target.avatar = Utils.findRequiredViewAsType(source, R.id.comment_avatar, "field 'avatar'", AvatarView.class);
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Unbinding twice throws, because the first call clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.comment = null;
        target.avatar = null;

        this.target = null;
    }
}
