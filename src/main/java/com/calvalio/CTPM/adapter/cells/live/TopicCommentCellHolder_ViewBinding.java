/*
 * Connects TopicCommentCellHolder's view fields to the matching children of a row and clears them
 * again. The constructor looks up each ID in source and writes it straight into the holder's
 * package-visible fields, checking the type where a field is narrower than View. unbind nulls them
 * all and drops the holder.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.AvatarView;
import com.calvalio.CTPM.ui.RelativeTimeTextView;

public class TopicCommentCellHolder_ViewBinding<T extends TopicCommentCellHolder> implements Unbinder {
    protected T target;

    public TopicCommentCellHolder_ViewBinding(T target, View source) {
        this.target = target;

        // findRequiredView fails with the quoted field description if the layout lacks this ID, so
        // every ID here must exist in each layout the holder is used with.
        target.background = Utils.findRequiredView(source, R.id.cell_background, "field 'background'");
        target.report = Utils.findRequiredViewAsType(source, R.id.report, "field 'report'", TextView.class);
        target.votes = Utils.findRequiredView(source, R.id.votes, "field 'votes'");
        target.voteUp = Utils.findRequiredViewAsType(source, R.id.vote_up, "field 'voteUp'", ImageButton.class);
        target.votesCount = Utils.findRequiredViewAsType(source, R.id.votes_count, "field 'votesCount'", TextView.class);
        target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", AvatarView.class);
        target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
        target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", RelativeTimeTextView.class);
        target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
        target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind throws, because target is nulled at the end of the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.background = null;
        target.report = null;
        target.votes = null;
        target.voteUp = null;
        target.votesCount = null;
        target.avatar = null;
        target.username = null;
        target.time = null;
        target.content = null;
        target.separator = null;

        this.target = null;
    }
}
