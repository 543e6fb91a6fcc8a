/*
 * Shows a whole topic thread in one row by handing it to a TopicCellHolder built over the same
 * item view, then sets the avatar beside the comment view. Tapping the comment view posts
 * TopicRemoved on the EventBus.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.AvatarView;
import com.calvalio.CTPM.util.MapIconRenderer;

import org.greenrobot.eventbus.EventBus;

public class TopicThreadCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.comment)
    View comment;

    @BindView(R.id.comment_avatar)
    AvatarView avatar;
    private TopicCellHolder topicCell;

    public TopicThreadCellHolder(View itemView, NearbyService service) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.comment.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                EventBus.getDefault().post(new TopicEvents.TopicRemoved());
                                            }
                                        }
        );
        // Both holders share itemView, so TopicCellHolder binds its own views within this same
        // row.
        topicCell = new TopicCellHolder(itemView, service);
    }

    public void bindThread(String userId, String badgeUrl, Topic topic) {
        topicCell.bind(userId, topic, true, Gravity.CENTER);
        // Applied after bind so the thread text is never cut short, whatever line limit bind
        // leaves.
        topicCell.content.setMaxLines(Integer.MAX_VALUE);

        String avatarUrl = userId == null ? null : MapIconRenderer.getAvatarUrl(userId);
        // With no user id, a bundled drawable is shown and the badge is cleared. Otherwise both
        // come from the id and the badge URL.
        if (userId == null) {
            avatar.setAvatarResource(R.drawable.blue_bus).setBadgeUrl(null);
        } else {
            avatar.setAvatarUrl(avatarUrl).setBadgeUrl(MapIconRenderer.getBadgeUrl(badgeUrl));
        }
    }
}
