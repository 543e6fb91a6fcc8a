/*
 * Shows a caption row under a topic saying who marked it resolved and how long ago, drawn as the
 * top, bottom, middle or whole of a card. The constructor wires the delete button to a
 * confirmation dialog and builds one pulse animator that every bind reuses. bind then sets the
 * card shape, caption text, pulse state and delete visibility for each message. It also hands the
 * topic to the delete listener, so the dialog's Yes button posts a TopicFollowed event for
 * whatever topic was bound last.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.animation.ValueAnimator;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.RelativeTimeTextView;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;

public class TopicCaptionCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.cell_background) View background;
    @BindView(R.id.text) RelativeTimeTextView text;
    @BindView(R.id.delete) View delete;
    @BindView(R.id.separator) View separator;

    private ValueAnimator pulseAnimator;
    /**
     * Holds the topic from the latest bind; the dialog's Yes handler reads it through getItem()
     * when pressed.
     */
    private ClickableCell<Topic> deleteListener;

    public TopicCaptionCellHolder(View itemView, NearbyService nearbyService) {
        super(itemView);

        ButterKnife.bind(this, itemView);

        deleteListener = new ClickableCell<Topic>() {
            @Override
            public void onClick(View v) {
                AlertDialog dialog = DialogBuilders.createAlertBuilder(itemView.getContext(), R.style.DialogStyle)
                        .setTitle(R.string.transit_live_unmark_resolved).setMessage(R.string.transit_live_unmark_resolved_description)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                org.greenrobot.eventbus.EventBus.getDefault().post(new TopicEvents.TopicFollowed(getItem()));
                            }
                        }).setNegativeButton(R.string.no, null).show();
                // Button colors are set after show(), because that is when the AlertDialog's
                // buttons exist to be recolored.
                if (dialog != null) {
                    int color = ContextCompat.getColor(itemView.getContext(), R.color.secondary_text_color);
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(nearbyService.getPathColor());
                }
            }
        };
        delete.setOnClickListener(deleteListener);

        int from = ContextCompat.getColor(itemView.getContext(), R.color.topic_resolved_color);
        // The pulse runs from the resolved color blended with white by a factor of 0.95 to plain
        // white, on the background view.
        int to = MapIconRenderer.blendColors(from, Color.WHITE, 0.95f);
        pulseAnimator = AnimationUtils2.animateBackgroundColor(background, to, Color.WHITE);
    }

    /**
     * topicSide picks the card segment. TOP gives a 5dp top margin, the top-rounded card and a
     * separator. BOTTOM gives a 10dp bottom margin, the bottom card and no separator. CENTER gives
     * a full card with both margins. Any other value gives a flat white middle row with no
     * margins. Each branch sets both margins, so a reused view keeps none from an earlier
     * position.
     */
    public void bind(String uuid, Topic topic, Message message, int topicSide) {
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) background.getLayoutParams();
        switch (topicSide) {
            case Gravity.TOP:
                layoutParams.topMargin = DimensionUtils.dpToPxInt(5, itemView.getContext());
                layoutParams.bottomMargin = 0;
                background.setBackgroundResource(R.drawable.card_background_top);
                separator.setVisibility(View.VISIBLE);
                break;
            case Gravity.BOTTOM:
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = DimensionUtils.dpToPxInt(10, itemView.getContext());
                background.setBackgroundResource(R.drawable.card_background_bottom);
                separator.setVisibility(View.GONE);
                break;
            default:
                layoutParams.topMargin = 0;
                layoutParams.bottomMargin = 0;
                background.setBackgroundColor(Color.WHITE);
                separator.setVisibility(View.VISIBLE);
                break;
            case Gravity.CENTER:
                layoutParams.topMargin = DimensionUtils.dpToPxInt(5, itemView.getContext());
                layoutParams.bottomMargin = DimensionUtils.dpToPxInt(10, itemView.getContext());
                background.setBackgroundResource(R.drawable.card_background);
                separator.setVisibility(View.GONE);
                break;
        }

        text.setTime(message.getCreatedAt());
        // The viewer's own caption uses the you-format with no prefix; anyone else's uses the
        // user-format prefixed with the poster's display name. A null uuid always takes the second
        // path.
        if (uuid != null && uuid.equals(message.user.id)) {
            text.setStringFormat(R.string.you_mark_resolved_time);
            text.setPrefix(null);
        } else {
            text.setStringFormat(R.string.user_mark_resolved_time);
            text.setPrefix(message.user.display_name);
        }

        // Messages less than 5000 ms old pulse, and the isStarted check keeps a running pulse from
        // restarting on rebind. Older ones cancel the pulse and force the background white with a
        // SRC_ATOP filter, so a reused view never stays at a mid-pulse tint.
        if (System.currentTimeMillis() - message.getCreatedAt() < 5000) {
            if (!pulseAnimator.isStarted()) {
                pulseAnimator.start();
            }
        } else {
            background.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            pulseAnimator.cancel();
        }

        // Only the author of the resolving message sees the delete button, by the same uuid test
        // as the caption text.
        if (uuid != null && uuid.equals(message.user.id)) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }

        deleteListener.setItem(topic);
    }

}
