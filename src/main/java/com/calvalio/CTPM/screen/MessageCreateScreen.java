/*
 * Lets a signed-in user write a short message on a transit topic and shows the topic with its
 * resolution state. Finished messages and resolve confirmations go to other code through EventBus.
 * onViewCreated sets up the input, the topic header and the author line, and onContentChanged
 * keeps the remaining-character count and the post button in step with the text. onStart and
 * onStop switch the window's keyboard mode and log when drafting starts and when it is cancelled;
 * the drafting flag keeps a posted message from also being logged as cancelled. resolveStopName
 * works out and caches the stop name used in both the author line and the posted message's
 * location.
 */
package com.calvalio.CTPM.screen;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.cells.live.TopicCellHolder;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.DialogBuilders;
import com.calvalio.CTPM.event.TopicEvents.TopicFollowed;
import com.calvalio.CTPM.event.TopicEvents.TopicMessage;
import com.calvalio.CTPM.model.Message;
import com.calvalio.CTPM.model.Resolve;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.ui.OverScrollView;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;
import com.calvalio.CTPM.util.TimeFormatter;

import org.greenrobot.eventbus.EventBus;

public class MessageCreateScreen extends TopicDetailScreen {

  @BindView(R.id.whats_happening_scroll) OverScrollView whatsHappeningScroll;
  @BindView(R.id.bottom_pull_text) TextView bottomPullText;
  @BindView(R.id.topic) ViewGroup topicContainer;

  @BindView(R.id.comment_username) TextView username;
  @BindView(R.id.comment_content) TextView content;
  @BindView(R.id.count_text) TextView countText;
  @BindView(R.id.post) Button post;

  @BindView(R.id.resolve) View resolve;
  @BindView(R.id.resolve_text) TextView resolveText;
  @BindView(R.id.resolved) View resolved;
  @BindView(R.id.resolved_text) TextView resolvedText;

  /**
   * Holds the topic cell shown as the scroll header; onTopicChanged rebinds it each time the topic
   * changes.
   */
  private TopicCellHolder topicHolder;

  /**
   * Cached result of resolveStopName; it stays null until a stop is found, so the lookups repeat
   * on each call until one succeeds.
   */
  private String stopName = null;
  /**
   * True from the first onStart until a post; a start event is logged only while it is false, and
   * a cancel event only while it is true.
   */
  private boolean drafting;

  public MessageCreateScreen() {
    super(R.layout.screen_message_create);
  }

  @Override
  public void onViewCreated(View v, Bundle savedInstanceState) {
    super.onViewCreated(v, savedInstanceState);

    // The 160-character cap here matches the 160 that onContentChanged uses to compute the
    // remaining count.
    content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
    content.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    // Class text without the multi-line flag keeps the send action on the keyboard, while turning
    // off horizontal scrolling and lifting the line limit lets long text wrap onto more lines.
    content.setHorizontallyScrolling(false);
    content.setMaxLines(Integer.MAX_VALUE);
    content.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);

    final int disableColor = ContextCompat.getColor(getContext(), R.color.topic_disabled_button);
    // Starts the post button grey; onContentChanged below then sets its enabled state from the
    // current text.
    post.getBackground().setColorFilter(disableColor, PorterDuff.Mode.SRC_ATOP);

    if (getTopic().user != null) {
      bottomPullText.setText(getString(R.string.new_update_on_network_disruption, getTopic().user.display_name));
    }
    // onTopicChanged dereferences the holder, so it must exist before the first call to
    // onTopicChanged two lines down.
    topicHolder = new TopicCellHolder(topicContainer, getService());
    whatsHappeningScroll.setHeader(topicContainer, false);
    onTopicChanged(getTopic());

    onContentChanged();
    // The author line is filled only when a user is signed in; onAuthStateChanged fills it if
    // sign-in happens later.
    if (getFirebaseUser() != null) {
      showAuthorName(getFirebaseUser());
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    // Resize while composing so the keyboard does not cover the input; onStop() restores pan mode on
    // leaving.
    super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    // Keeps a screen that restarts mid-draft, such as one returning from another app, from logging
    // a second start.
    if (!drafting) {
      drafting = true;
      StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live,
          R.string.stats_live_start_drafting_comment, getService());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    content.requestFocus();
    showKeyboardFor(content);
  }

  @Override
  public void onStop() {
    super.onStop();
    super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    // Skipped after a post because onPostClick clears the flag, so leaving after posting logs no
    // cancel.
    if (drafting) {
      StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live,
          R.string.stats_live_cancel_drafting_comment, getService());
    }
  }

  @Override
  public void onAuthStateChanged(FirebaseAuth auth) {
    super.onAuthStateChanged(auth);

    FirebaseUser firebaseUser = super.getFirebaseUser();
    if (firebaseUser != null) {
      showAuthorName(firebaseUser);
    }
  }

  @Override
  public void onTopicChanged(final Topic topic) {
    // Branch order matters. A resolved topic shows its resolution time even if it is no longer
    // current. Otherwise the user's own resolve, and then the user's down vote, hide the resolve
    // button. Only a current topic that the user has neither resolved nor voted down offers the
    // button.
    if (topic.resolved_at != null) {
      resolve.setVisibility(View.GONE);
      resolved.setVisibility(View.VISIBLE);
      // Example: resolved 45 s ago gives "just now"; 3 days ago uses the relative-time string; 10
      // days ago (over 604,800,000 ms) uses the absolute-date string with the same formatted time.
      boolean recent = System.currentTimeMillis() - topic.resolved_at < 60 * 1000;
      if (recent) {
        resolvedText.setText(R.string.mark_resolved_just_now);
      } else {
        final CharSequence time = TimeFormatter.formatRelativeTime(
            topic.resolved_at, getContext());
        // Older than a week
        if (System.currentTimeMillis() - topic.resolved_at > 7 * 24 * 60 * 60 * 1000) {
          resolvedText.setText(getString(R.string.mark_resolved_absolute_date, time.toString()));
        } else {
          resolvedText.setText(getString(R.string.mark_resolved_time, time.toString()));
        }
      }
    } else if (!topic.isCurrent()) {
      resolve.setVisibility(View.GONE);
      resolved.setVisibility(View.GONE);
    } else if (topic.hasResolved(getUserId())) {
      resolve.setVisibility(View.GONE);
      resolved.setVisibility(View.VISIBLE);
      Resolve resolved = topic.getResolved(getUserId());
      // Same one-minute cut-off as above, but measured from the user's own resolve record, and
      // with no one-week cut-off.
      boolean recent = System.currentTimeMillis() - resolved.getCreatedAt() < 60 * 1000;
      if (recent) {
        resolvedText.setText(R.string.you_mark_resolved_just_now);
      } else {
        final CharSequence timeLabel = TimeFormatter
            .formatRelativeTime(resolved.getCreatedAt(), getContext());
        resolvedText.setText(getString(R.string.you_mark_resolved_time, timeLabel));
      }
    } else if (topic.hasVotedDown(getUserId())) {
      resolve.setVisibility(View.GONE);
      resolved.setVisibility(View.GONE);
    } else {
      resolve.setVisibility(View.VISIBLE);
      resolved.setVisibility(View.GONE);
      resolveText.setText(R.string.mark_as_resolved);
    }

    // Runs after the visibility branches for every topic state, so the header always shows the
    // latest topic.
    topicHolder.bind(getUserId(), topic, true, 0);
    topicHolder.recycle();
  }

  @OnTextChanged(R.id.comment_content)
  public void onContentChanged() {
    // Remaining characters out of the 160 cap: 155 typed leaves 5 (red), 140 typed leaves 20
    // (yellow), 100 typed leaves 60 (normal colour).
    final int count = 160 - content.length();
    int color;
    if (count < 10) {
      color = R.color.alert_red;
    } else if (count < 30) {
      color = R.color.alert_yellow;
    } else {
      color = R.color.topic_text_title_cell_color;
    }
    countText.setTextColor(ContextCompat.getColor(getContext(), color));
    countText.setText(String.valueOf(count));

    // Recolor the post button only when its enabled state changes
    int colorToUse = 0;
    // Zero means leave the tint alone. Typing while the button is already enabled changes nothing;
    // the first character enables the button in the service's path colour; an empty field disables
    // it and greys it.
    if (content.getText().length() >= 1 && !post.isEnabled()) {
      colorToUse = getService().getPathColor();
      post.setEnabled(true);
    } else if (content.getText().length() == 0) {
      colorToUse = ContextCompat.getColor(getContext(), R.color.topic_disabled_button);
      post.setEnabled(false);
    }

    if (colorToUse != 0) {
      // mutate() gives this button its own drawable state, so the tint does not spread to other
      // views that share the same background drawable.
      post.getBackground().mutate().setColorFilter(colorToUse, PorterDuff.Mode.SRC_ATOP);
    }
  }

  @OnEditorAction(R.id.comment_content)
  public boolean onEnterClick() {
    if (post.isEnabled()) {
      onPostClick();
    }
    // Returning true marks the send action as handled even when nothing was posted because the
    // field is empty.
    return true;
  }

  @OnClick(R.id.post)
  public void onPostClick() {
    // Cleared before onStop can run, so leaving the screen after a post is not logged as a
    // cancelled draft.
    drafting = false;
    StatsTracker.getInstance(getContext()).trackEvent(
        R.string.stats_live, R.string.stats_live_create_comment, getService());

    final Message message = new Message();
    message.setUser(getFirebaseUser(), getBadge());
    message.content = content.getText().toString();
    // The location is the cached or newly looked-up stop name, and it can be null, for example for
    // a service that is not a NearbyRoute.
    message.location = resolveStopName();

    // The screen neither sends nor clears the message itself; whatever subscriber handles
    // TopicMessage does that.
    EventBus.getDefault().post(new TopicMessage(getTopic(), message));
  }

  @OnClick(R.id.resolve)
  public void onResolveClick() {
    final AlertDialog dialog = DialogBuilders.createAlertBuilder(
        getContext(), R.style.DialogStyle)
        .setTitle(R.string.transit_live_mark_resolved)
        .setMessage(R.string.transit_live_mark_resolved_description)
        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Confirming posts a TopicFollowed event for this topic; declining just closes the
            // dialog.
            EventBus.getDefault().post(new TopicFollowed(getTopic()));
          }
        })
        .setNegativeButton(R.string.no, null)
        .show();
    // The dialog's buttons exist only once it is shown, so they are recoloured after show(): grey
    // for no and the path colour for yes.
    if (dialog != null) {
      int color = ContextCompat.getColor(getContext(), R.color.secondary_text_color);
      dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getService()
          .getPathColor());
    }
  }

  private void showAuthorName(FirebaseUser user) {
    // A missing display name becomes an empty string, which makes the bold span below zero length.
    String name = user.getDisplayName() != null ? user.getDisplayName() : "";
    String writingBy = name;
    // Only routes get a location suffix; other services show just the name.
    if (getService() instanceof NearbyRoute) {
      if (!NumberFormatUtils.isEmpty(resolveStopName())) {
        writingBy = super.getString(R.string.by_user_near_location, name, resolveStopName());
      } else {
        writingBy = super.getString(R.string.by_user_far_away, name);
      }
    }

    // The author's name is shown in bold
    final Spannable spannable = new SpannableString(writingBy);
    // Bolds the first name.length() characters, so the location strings must begin with the name
    // for the right text to be bold.
    spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);

    username.setText(spannable);
  }

  private String resolveStopName() {
    NearbyService service = getService();
    // The lookup runs only when nothing is cached yet and the service is a route; any other
    // service gets the cached value, which stays null.
    if (stopName == null && service instanceof NearbyRoute) {
      NearbyRoute route = (NearbyRoute) service;

      // Use the route's stop when the origin is within 500 m of it
      if (route.getCurrentDirection().getStop() != null
          && super.getOriginPlacemark() != null) {
        Stop stop = route.getCurrentDirection().getStop();
        float distance = DistanceUtils
            .distanceBetween(super.getOriginPlacemark().getLatLng(),
                stop.getPosition());
        // Example: an origin 320 m from the current direction's stop uses that stop; at 650 m the
        // method falls through to the closest-stop lookup below.
        if (distance < 500) {
          stopName = stop.getName();
        }
      }

      // Otherwise fall back to the stop closest to the user's location
      if (stopName == null) {
        // Requires the hosting activity to be a TransitActivity; with no known user location the
        // name stays null and is looked up again on the next call.
        Placemark userLocation = ((TransitActivity) getContext()).getUserLocation();
        if (userLocation != null) {
          double lat = userLocation.getLatitude();
          double lng = userLocation.getLongitude();
          String closestStop = TransitLib.getInstance(getContext())
              .getClosestStop(route.getFeedID(), lat, lng, route
                  .getGlobalRouteID());
          if (closestStop != null) {
            stopName = closestStop;
          }
        }
      }
    }
    return stopName;
  }
}
