/*
 * Connects a TopicCellHolder to its layout. The constructor finds seventeen required views by id
 * in the source view and assigns them to the holder's matching fields. The text, button, image,
 * avatar and time views are cast to their own types, while background, votes, postedBy and
 * separator stay plain Views. unbind nulls every field and then the target, so a second call
 * throws IllegalStateException. Adding a bound field to the holder needs a matching lookup here
 * and a matching null in unbind.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.AvatarView;
import com.calvalio.CTPM.ui.RelativeTimeTextView;

public class TopicCellHolder_ViewBinding<T extends TopicCellHolder> implements Unbinder {
  protected T target;

  public TopicCellHolder_ViewBinding(T target, View source) {
    this.target = target;

    // The quoted field name in each lookup is what the error message names if that id is missing
    // from the inflated layout.
    target.background = Utils.findRequiredView(source, R.id.topic_background, "field 'background'");
    target.report = Utils.findRequiredViewAsType(source, R.id.report, "field 'report'", TextView.class);
    target.votes = Utils.findRequiredView(source, R.id.votes, "field 'votes'");
    target.voteUp = Utils.findRequiredViewAsType(source, R.id.vote_up, "field 'voteUp'", ImageButton.class);
    target.votesCount = Utils.findRequiredViewAsType(source, R.id.votes_count, "field 'votesCount'", TextView.class);
    target.votesText = Utils.findRequiredViewAsType(source, R.id.votes_text, "field 'votesText'", TextView.class);
    target.voteDown = Utils.findRequiredViewAsType(source, R.id.vote_down, "field 'voteDown'", ImageButton.class);
    target.postedBy = Utils.findRequiredView(source, R.id.posted_by, "field 'postedBy'");
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", RelativeTimeTextView.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", AvatarView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.dates = Utils.findRequiredViewAsType(source, R.id.dates, "field 'dates'", TextView.class);
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.content = Utils.findRequiredViewAsType(source, R.id.content, "field 'content'", TextView.class);
    target.commentsIcon = Utils.findRequiredViewAsType(source, R.id.comments_icon, "field 'commentsIcon'", ImageView.class);
    target.commentsCount = Utils.findRequiredViewAsType(source, R.id.comments_count, "field 'commentsCount'", TextView.class);
    target.separator = Utils.findRequiredView(source, R.id.separator, "field 'separator'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // target is null only after an earlier unbind, which is why that case throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.background = null;
    target.report = null;
    target.votes = null;
    target.voteUp = null;
    target.votesCount = null;
    target.votesText = null;
    target.voteDown = null;
    target.postedBy = null;
    target.time = null;
    target.avatar = null;
    target.username = null;
    target.dates = null;
    target.title = null;
    target.content = null;
    target.commentsIcon = null;
    target.commentsCount = null;
    target.separator = null;

    this.target = null;
  }
}
