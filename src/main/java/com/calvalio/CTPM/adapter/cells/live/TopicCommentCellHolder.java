/*
 * Binds one comment message into a list row and sends its two clicks to the EventBus. The
 * constructor wires click listeners that are reused across binds and builds a background pulse
 * tinted from the service colour. bindComment then points those listeners at the current message
 * and sets the layout, vote colours, highlight, author, report banner and text. A card tap posts
 * MessageRead with false at once, while a vote-up tap plays a pop animation first and posts
 * MessageRead with true only when it ends. The service given at construction is shared by every
 * bind and decides the colours and whether the author line includes a location.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.AvatarView;
import com.calvalio.CTPM.ui.RelativeTimeTextView;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;

import org.greenrobot.eventbus.EventBus;

public class TopicCommentCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.cell_background)
    View background;

    @BindView(R.id.report)
    TextView report;

    @BindView(R.id.votes)
    View votes;

    @BindView(R.id.vote_up)
    ImageButton voteUp;

    @BindView(R.id.votes_count)
    TextView votesCount;

    @BindView(R.id.avatar)
    AvatarView avatar;

    @BindView(R.id.username)
    TextView username;

    @BindView(R.id.time)
    RelativeTimeTextView time;

    @BindView(R.id.content)
    TextView content;

    @BindView(R.id.separator)
    View separator;
    /**
     * These listeners are created once per holder, so the message they report depends on the
     * setItem calls made at the end of each bind.
     */
    private ClickableCell<Message> voteUpListener;
    private ClickableCell<Message> cardClickListener;
    /**
     * The pulse is built once in the constructor and reused for every bind; bindComment starts it
     * only for fresh messages and cancels it otherwise.
     */
    private ValueAnimator pulseAnimator;
    /**
     * The constructor reads its colour, so this must not be null. When it is a NearbyRoute, the
     * author line switches to the location form.
     */
    private NearbyService service;

    public TopicCommentCellHolder(View itemView, NearbyService service) {
        super(itemView);
        ButterKnife.bind(this, itemView);
        this.service = service;
        voteUpListener = new ClickableCell<Message>() {
            @Override
            public void onClick(View v) {
                // getItem is read at click time, so the animation gets whichever message is bound
                // now; the event itself is posted later, by playVoteAnimation.
                playVoteAnimation(getItem());
            }
        };
        cardClickListener = new ClickableCell<Message>() {
            @Override
            public void onClick(View v) {
                // false marks a plain card tap, as opposed to the true sent after a vote-up
                // animation.
                EventBus.getDefault().post(new TopicEvents.MessageRead(getItem(), false));
            }
        };
        voteUp.setOnClickListener(voteUpListener);
        itemView.setOnClickListener(cardClickListener);
        // Mixes the service colour with white by a 0.95 factor and passes the result as the
        // pulse's first colour, with white as its second.
        int primaryColor = MapIconRenderer.blendColors(service.getColor(), Color.WHITE, 0.95f);
        pulseAnimator = AnimationUtils2.animateBackgroundColor(background, primaryColor, Color.WHITE);
    }

    /**
     * topicSide carries a Gravity constant (TOP, BOTTOM or CENTER), not an adapter index. Any other
     * value draws a plain white row with no margins and a visible separator.
     */
    public void bindComment(String userId, Topic topic, Message message, int topicSide) {
        // The cast assumes the background's parent uses margin-capable layout params; the margins
        // below are edited in place on this object.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) background.getLayoutParams();
        // The gravity tells where the cell sits inside its card
        switch (topicSide) {
            case Gravity.TOP:
                params.bottomMargin = 0;
                // TOP gives five dp above and none below, and shows the separator.
                params.topMargin = DimensionUtils.dpToPxInt(5, itemView.getContext());
                background.setBackgroundResource(R.drawable.card_background_top);
                separator.setVisibility(View.VISIBLE);
                break;
            case Gravity.BOTTOM:
                params.topMargin = 0;
                // BOTTOM gives ten dp below and none above, with the separator hidden.
                params.bottomMargin = DimensionUtils.dpToPxInt(10, itemView.getContext());
                background.setBackgroundResource(R.drawable.card_background_bottom);
                separator.setVisibility(View.GONE);
                break;
            case Gravity.CENTER:
                // CENTER takes both margins and the full card_background drawable.
                params.topMargin = DimensionUtils.dpToPxInt(5, itemView.getContext());
                params.bottomMargin = DimensionUtils.dpToPxInt(10, itemView.getContext());
                background.setBackgroundResource(R.drawable.card_background);
                separator.setVisibility(View.GONE);
                break;
            default:
                params.topMargin = 0;
                params.bottomMargin = 0;
                // A plain colour replaces any card drawable left from an earlier bind of this
                // recycled row.
                background.setBackgroundColor(Color.WHITE);
                separator.setVisibility(View.VISIBLE);
        }
        int textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_text_details_color);
        int pathColor = service.getPathColor();
        // Once this user has voted up, both the arrow tint and the count use the path colour;
        // otherwise they use the details colour. textColor is reused further down for the report
        // line.
        voteUp.setColorFilter(message.hasVotedUp(userId) ? pathColor : textColor, PorterDuff.Mode.SRC_ATOP);
        votesCount.setTextColor(message.hasVotedUp(userId) ? pathColor : textColor);
        // Messages created within the last five seconds are highlighted
        if (System.currentTimeMillis() - message.getCreatedAt() < 5000L) {
            // The isStarted guard stops a rebind inside the window from restarting a pulse that is
            // already running.
            if (!pulseAnimator.isStarted()) {
                pulseAnimator.start();
            }
        } else {
            // Resets the background drawable to white and stops any running pulse, so an older
            // recycled row does not stay tinted.
            background.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            pulseAnimator.cancel();
        }
        // With no user, the name and avatar are hidden, so a recycled row does not keep another
        // author's.
        avatar.setVisibility(message.user != null ? View.VISIBLE : View.GONE);
        username.setVisibility(message.user != null ? View.VISIBLE : View.GONE);
        if (message.user != null) {
            bindUsername(message);
            // Avatar and badge URLs are derived from the author's id and badge field.
            avatar.setAvatarUrl(MapIconRenderer.getAvatarUrl(message.user.id)).setBadgeUrl(MapIconRenderer.getBadgeUrl(message.user.badge));
        }
        time.setTime(message.getCreatedAt());
        float reportAlpha;
        // display_type holds the enum ordinal. Default rows show a banner only for the user's own
        // down vote, and any other display type always shows the topic-level banner.
        if (message.display_type == Topic.DisplayType.Default.ordinal()) {
            // A default message the user has not voted down gets no banner and full opacity.
            if (!message.hasVotedDown(userId)) {
                report.setVisibility(View.GONE);
                reportAlpha = 1f;
            } else {
                report.setVisibility(View.VISIBLE);
                // vote_type 1, 2 and 3 select inaccurate, irrelevant and offensive, worded as the
                // user's own marking of this message.
                switch (message.getVote(userId).vote_type) {
                    case 1:
                        report.setText(R.string.you_marked_this_as_inaccurate);
                        break;
                    case 2:
                        report.setText(R.string.you_marked_this_as_irrelevant);
                        break;
                    case 3:
                        report.setText(R.string.you_marked_this_as_offensive);
                        break;
                }
                // Half opacity dims the author, text and votes, and the banner text turns dark
                // red.
                reportAlpha = 0.5f;
                textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_dark_red);
            }
        } else {
            report.setVisibility(View.VISIBLE);
            // Here the wording comes from the user's vote on the topic rather than on the message,
            // and is phrased as "has been marked".
            switch (topic.getVote(userId).vote_type) {
                case 1:
                    report.setText(R.string.has_been_marked_as_inaccurate);
                    break;
                case 2:
                    report.setText(R.string.has_been_marked_as_irrelevant);
                    break;
                case 3:
                    report.setText(R.string.has_been_marked_as_offensive);
                    break;
            }
            reportAlpha = 0.5f;
            textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_dark_red);
        }
        // Set on every bind, shown or hidden, so the banner colour never carries over from a
        // previous message.
        report.setTextColor(textColor);
        // Resetting alpha to 1 for default rows undoes any dimming a recycled row carries.
        avatar.setAlpha(reportAlpha);
        content.setAlpha(reportAlpha);
        username.setAlpha(reportAlpha);
        votes.setAlpha(reportAlpha);
        content.setText(message.content);
        votesCount.setText(String.valueOf(message.getScore()));

        // Must run on every bind, or the listeners made in the constructor would still report the
        // previously bound message.
        voteUpListener.setItem(message);
        cardClickListener.setItem(message);
    }

    /**
     * A null display name becomes empty, which gives a zero-length span and no bold text.
     */
    private void bindUsername(Message message) {
        String name = message.user.display_name;
        if (name == null) {
            name = "";
        }
        String text = name;
        // For a route, the name is wrapped in a "far away" string when the message has no
        // location, or in a "near location" string that also includes the location.
        if (service instanceof NearbyRoute) {
            text = NumberFormatUtils.isEmpty(message.location) ? itemView.getContext().getString(R.string.by_user_far_away, name) : itemView.getContext().getString(R.string.by_user_near_location, name, message.location);
        }

        Spannable spannable = new SpannableString(text);
        // The bold span covers the first name.length() characters, so it lands on the name only
        // when the route strings begin with it; for other services the text is the name alone.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
        username.setText(spannable);
    }

    /**
     * MessageRead with true is posted only in onAnimationEnd, so the event follows the pop. The
     * message is captured as final, so a row rebound mid-animation still reports the message that
     * was tapped.
     */
    private void playVoteAnimation(final Message message) {
        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                EventBus.getDefault().post(new TopicEvents.MessageRead(message, true));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        };
        Animation animationUp = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.pop_animation);
        animationUp.setInterpolator(new AccelerateDecelerateInterpolator());
        animationUp.setAnimationListener(animationListener);
        voteUp.startAnimation(animationUp);
    }
}
