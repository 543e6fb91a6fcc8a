/*
 * Renders one topic as a card in a live list: votes and their count, a status line, author and
 * relative time or a date range, title, rich-text content and an update count. The constructor
 * fixes behaviour by service type. For a NearbyRoute the row and vote buttons are clickable and
 * votes are shown; otherwise votes and comments are hidden and content is not truncated. bind
 * fills the views for each topic and stores it in three ClickableCell listeners. Those listeners
 * later open the thread screen or, after a pop animation, post a TopicToggled vote event. A long
 * press switches the content between three lines and unlimited.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.AvatarView;
import com.calvalio.CTPM.ui.RelativeTimeTextView;
import com.calvalio.CTPM.util.AnimationUtils2;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RichTextUtils;

import org.greenrobot.eventbus.EventBus;

public class TopicCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.topic_background) View background;
    @BindView(R.id.report) TextView report;
    @BindView(R.id.votes) View votes;
    @BindView(R.id.vote_up) ImageButton voteUp;
    @BindView(R.id.votes_count) TextView votesCount;
    @BindView(R.id.votes_text) TextView votesText;
    @BindView(R.id.vote_down) ImageButton voteDown;
    @BindView(R.id.posted_by) View postedBy;
    @BindView(R.id.time) RelativeTimeTextView time;
    @BindView(R.id.avatar) AvatarView avatar;
    @BindView(R.id.username) TextView username;
    @BindView(R.id.dates) TextView dates;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.content) TextView content;
    @BindView(R.id.comments_icon) ImageView commentsIcon;
    @BindView(R.id.comments_count) TextView commentsCount;
    @BindView(R.id.separator) View separator;

    /**
     * Kept for bind's route check and for openTopic; pathColor caches its path color, which marks
     * active votes and a non-zero update count.
     */
    private NearbyService nearbyService;
    private int pathColor;
    /**
     * One animator per holder, created in the constructor and started or cancelled on each bind.
     */
    private ValueAnimator pulseAnimator;
    /**
     * Each listener holds the topic from the latest bind; clickListener holds null when a tap
     * should expand the row instead of opening it.
     */
    private ClickableCell<Topic> clickListener;
    private ClickableCell<Topic> voteUpListener;
    private ClickableCell<Topic> voteDownListener;

    public TopicCellHolder(View itemView, NearbyService service) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        nearbyService = service;
        pathColor = nearbyService.getPathColor();
        clickListener = new ClickableCell<Topic>() {
            @Override
            public void onClick(View v) {
                // A null item, set by bind when flag is true or the service is not a route, makes
                // a tap toggle the content length instead of opening the thread.
                if (getItem() == null) {
                    toggleExpanded();
                } else {
                    openTopic(getItem());
                }
            }
        };
        voteUpListener = new ClickableCell<Topic>() {
            @Override
            public void onClick(View v) {
                animateVoteUp(getItem());
            }
        };
        voteDownListener = new ClickableCell<Topic>() {
            @Override
            public void onClick(View v) {
                animateVoteDown(getItem());
            }
        };

        // A long press toggles expansion and consumes the event, whatever the service type.
        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                toggleExpanded();
                return true;
            }
        });

        // Click and vote listeners are attached only for routes, so rows for other services never
        // open threads or take votes.
        if (service instanceof NearbyRoute) {
            itemView.setOnClickListener(clickListener);

            voteUp.setOnClickListener(voteUpListener);
            voteDown.setOnClickListener(voteDownListener);
            votes.setVisibility(View.VISIBLE);
        } else {
            // Non-route rows show full content, and the right margins of content and title are set
            // equal to their left margins while the votes column is hidden.
            content.setMaxLines(Integer.MAX_VALUE);

            votes.setVisibility(View.GONE);
            commentsIcon.setVisibility(View.GONE);
            commentsCount.setVisibility(View.GONE);

            ViewGroup.MarginLayoutParams contentParams = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
            contentParams.rightMargin = contentParams.leftMargin;

            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
            titleParams.rightMargin = titleParams.leftMargin;

            ViewGroup.MarginLayoutParams postedByParams = (ViewGroup.MarginLayoutParams) postedBy.getLayoutParams();
            postedByParams.bottomMargin = DimensionUtils.dpToPxInt(10, itemView.getContext());
        }

        int from = service.getColor();
        int to = MapIconRenderer.blendColors(from, Color.WHITE, 0.95f);
        // The pulse goes from the service color blended with white by 0.95 to plain white.
        pulseAnimator = AnimationUtils2.animateBackgroundColor(background, to, Color.WHITE);
    }

    /**
     * uuid identifies the viewer for the vote and resolve checks. flag set to true stops a tap
     * from opening the thread. topicSide is a Gravity value choosing the card segment, and any
     * value other than TOP, BOTTOM or CENTER gives a middle row.
     */
    public void bind(String uuid, Topic topic, boolean flag, int topicSide) {
        int textColorOff = ContextCompat.getColor(itemView.getContext(), R.color.topic_text_details_color);
        // Each arrow turns the path color only if the viewer voted that way, and the count if they
        // voted at all; otherwise they use the details gray. votesText then copies the count's
        // colors.
        voteUp.setColorFilter(topic.hasVotedUp(uuid) ? pathColor : textColorOff, PorterDuff.Mode.SRC_ATOP);
        voteDown.setColorFilter(topic.hasVotedDown(uuid) ? pathColor : textColorOff, PorterDuff.Mode.SRC_ATOP);
        votesCount.setTextColor(topic.hasVoted(uuid) ? pathColor : textColorOff);
        votesText.setTextColor(votesCount.getTextColors());

        boolean hasResolved = topic.hasResolved(uuid);
        // Once the viewer has marked the topic resolved, both vote buttons are disabled.
        voteUp.setEnabled(!hasResolved);
        voteDown.setEnabled(!hasResolved);

        float detailsAlpha = 1.f;
        int textColor;

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) background.getLayoutParams();
        // Only the CENTER branch sets bottomMargin (10dp); TOP, BOTTOM and the default branch
        // leave the bottom margin as it already is.
        switch (topicSide) {
            case Gravity.TOP:
                layoutParams.topMargin = DimensionUtils.dpToPxInt(5, itemView.getContext());
                background.setBackgroundResource(R.drawable.card_background_top);
                separator.setVisibility(View.VISIBLE);
                break;
            case Gravity.BOTTOM:
                layoutParams.topMargin = 0;
                background.setBackgroundResource(R.drawable.card_background_bottom);
                separator.setVisibility(View.GONE);
                break;
            default:
                layoutParams.topMargin = 0;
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

        // sortOrder is used as a millisecond timestamp. Topics less than 5000 ms old pulse,
        // without restarting a running pulse. Older ones get a white SRC_ATOP filter and the pulse
        // cancelled.
        if (System.currentTimeMillis() - topic.getSortOrder() < 5000) {
            if (!pulseAnimator.isStarted()) {
                pulseAnimator.start();
            }
        } else {
            background.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            pulseAnimator.cancel();
        }

        // With no user, the name and avatar are hidden below.
        if (topic.user != null) {
            username.setText(topic.user.display_name);
            avatar.setAvatarUrl(MapIconRenderer.getAvatarUrl(topic.user.id)).setBadgeUrl(MapIconRenderer.getBadgeUrl(topic.user.badge));
        }

        time.setStringFormat(R.string.by_suffix);
        time.setTime(topic.getSortOrder());

        // Chooses the status line and dimming. A Resolved topic shows the resolved notice. A
        // Default topic shows the viewer's own resolve or down-vote report, or nothing. Any other
        // display_type is read as a report code. Every branch that shows a report also sets
        // details to half opacity, 0.5.
        if (topic.display_type == Topic.DisplayType.Resolved.ordinal()) {
            report.setVisibility(View.VISIBLE);
            report.setText(R.string.has_been_marked_as_resolved);
            textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_resolved_color);
            detailsAlpha = .5f;
        } else if (topic.display_type == Topic.DisplayType.Default.ordinal()) {
            if (hasResolved) {
                report.setVisibility(View.VISIBLE);
                report.setText(R.string.you_marked_this_as_resolved);
                textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_resolved_color);
                detailsAlpha = .5f;
            } else if (topic.hasVotedDown(uuid)) {
                report.setVisibility(View.VISIBLE);
                // vote_type 1, 2 and 3 select the inaccurate, irrelevant and offensive texts.
                switch (topic.getVote(uuid).vote_type) {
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
                textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_dark_red);
                detailsAlpha = .5f;
            } else {
                report.setVisibility(View.GONE);
                textColor = textColorOff;
            }
        } else {
            report.setVisibility(View.VISIBLE);
            // Here display_type itself is the report code, with the same 1 to 3 mapping as
            // vote_type above.
            switch (topic.display_type) {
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
            textColor = ContextCompat.getColor(itemView.getContext(), R.color.topic_dark_red);
            detailsAlpha = .5f;
        }
        report.setTextColor(textColor);

        // A topic that is not current shows a date line in place of author and time. If
        // formatDates gives nothing, the date line is hidden as well.
        if (!topic.isCurrent()) {
            String formattedDate = formatDates(topic, itemView.getContext());
            if (!NumberFormatUtils.isEmpty(formattedDate)) {
                dates.setText(formattedDate);
                content.setAlpha(detailsAlpha);

                dates.setVisibility(View.VISIBLE);
            } else {
                dates.setVisibility(View.GONE);
            }
            time.setVisibility(View.GONE);
            avatar.setVisibility(View.GONE);
            username.setVisibility(View.GONE);
        } else {
            dates.setVisibility(View.GONE);
            time.setVisibility(View.VISIBLE);
            // Author views show only for current topics that have a user.
            avatar.setVisibility(topic.user != null ? View.VISIBLE : View.GONE);
            username.setVisibility(topic.user != null ? View.VISIBLE : View.GONE);
        }
        if (!NumberFormatUtils.isEmpty(topic.getTitle())) {
            title.setText(topic.getTitle());
            title.setAlpha(detailsAlpha);
            title.setVisibility(View.VISIBLE);
        } else {
            title.setVisibility(View.GONE);
        }
        RichTextUtils.setMarkupWithLineSpacing(content, topic.getContent());
        content.setAlpha(detailsAlpha);
        time.setAlpha(detailsAlpha);
        avatar.setAlpha(detailsAlpha);
        username.setAlpha(detailsAlpha);
        commentsCount.setAlpha(detailsAlpha);
        commentsIcon.setAlpha(detailsAlpha);
        votes.setAlpha(detailsAlpha);

        // Scores 0 and 1 have their own wording; every other value, negatives included, uses the
        // multiple form. For example, a score of -2 shows -2 with multiple_votes.
        int score = topic.getScore();
        votesCount.setText(String.valueOf(score));
        switch (score) {
            case 0:
                votesText.setText(R.string.zero_votes);
                break;
            case 1:
                votesText.setText(R.string.one_vote);
                break;
            default:
                votesText.setText(R.string.multiple_votes);
                break;
        }

        int update;
        // An item_count of 0 grays the icon and count with a fixed color; 1 or more uses the path
        // color. The text joins the number, a space and the chosen word, so 3 gives "3 " followed
        // by the multiple_update string.
        switch (topic.item_count) {
            case 0:
                update = R.string.zero_update;
                commentsIcon.setColorFilter(0xffa6a6a6);
                commentsCount.setTextColor(0xffa6a6a6);
                break;
            case 1:
                update = R.string.one_update;
                commentsIcon.setColorFilter(pathColor);
                commentsCount.setTextColor(pathColor);
                break;
            default:
                update = R.string.multiple_update;
                commentsIcon.setColorFilter(pathColor);
                commentsCount.setTextColor(pathColor);
                break;
        }
        commentsCount.setText(topic.item_count + " " + itemView.getContext().getString(update));

        // Tapping opens the thread only for a route service with flag false; in every other case
        // the null item makes a tap toggle expansion.
        if (flag || !(nearbyService instanceof NearbyRoute)) {
            clickListener.setItem(null);
        } else {
            clickListener.setItem(topic);
        }
        // The vote listeners always receive the topic, but they are only attached for routes.
        voteUpListener.setItem(topic);
        voteDownListener.setItem(topic);
    }

    /**
     * bind sets report, separator and background again, but never sets the visibility of votes,
     * commentsIcon or commentsCount, which are set only here and in the constructor.
     */
    public void recycle() {
        report.setVisibility(View.GONE);
        votes.setVisibility(View.GONE);
        commentsIcon.setVisibility(View.GONE);
        commentsCount.setVisibility(View.GONE);
        background.setBackground(null);
        content.setMaxLines(Integer.MAX_VALUE);
        separator.setVisibility(View.GONE);
    }

    /**
     * Switches between exactly three lines and unlimited. Any other limit becomes three; for
     * example, Integer.MAX_VALUE becomes 3.
     */
    private void toggleExpanded() {
        if (content.getMaxLines() == 3) {
            content.setMaxLines(Integer.MAX_VALUE);
        } else {
            content.setMaxLines(3);
        }
        itemView.invalidate();
    }

    /**
     * The TopicToggled event, with true for an up vote, is posted only when the pop animation on
     * the up button ends.
     */
    private void animateVoteUp(final Topic topic) {
        Animation.AnimationListener animation = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                EventBus.getDefault().post(new TopicEvents.TopicToggled(topic, true));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        Animation zoom = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.pop_animation);
        zoom.setInterpolator(new AccelerateDecelerateInterpolator());
        zoom.setAnimationListener(animation);
        voteUp.startAnimation(zoom);
    }

    /**
     * Mirrors animateVoteUp on the down button and posts TopicToggled with false.
     */
    private void animateVoteDown(final Topic topic) {
        Animation.AnimationListener animation = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                EventBus.getDefault().post(new TopicEvents.TopicToggled(topic, false));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        Animation zoom = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.pop_animation);
        zoom.setInterpolator(new AccelerateDecelerateInterpolator());
        zoom.setAnimationListener(animation);
        voteDown.startAnimation(zoom);
    }

    /**
     * Packs the topic, plus the service with allRoute true when a service is present, into a
     * Bundle. It posts them with the screen_thread layout id as the code for whichever subscriber
     * handles that screen.
     */
    private void openTopic(Topic topic) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("topic", topic);
        if (nearbyService != null) {
            bundle.putSerializable("service", nearbyService);
            bundle.putBoolean("allRoute", true);
        }
        EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_thread, bundle));
    }

    /**
     * With both dates it gives an abbreviated-month range that shows the year. With only a start
     * date it gives the medium date format. With no start date it returns null, and an end date
     * alone is ignored.
     */
    private String formatDates(Topic topic, Context context) {
        if (topic.started_at != null && topic.ended_at != null) {
            return DateUtils.formatDateRange(context, topic.started_at, topic.ended_at,
                    DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_MONTH);
        } else if (topic.started_at != null) {
            return DateFormat.getMediumDateFormat(context).format(topic.started_at);
        }
        return null;
    }

}
