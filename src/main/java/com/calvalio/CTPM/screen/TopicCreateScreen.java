/*
 * Lets a signed-in user write a topic of at most 160 characters and post it. onViewCreated sets up
 * the text field, tints the post button as disabled and runs onContentChanged once. After that,
 * each text change updates the remaining-character counter and the button's enabled state and
 * tint. Posting, by button or by the keyboard's send action, builds a Topic from the user, badge
 * and text and posts a TopicSelected event. The drafting flag pairs stats events: a start is
 * tracked once, and a cancel is tracked on every stop until a post clears the flag.
 */
package com.calvalio.CTPM.screen;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;
import butterknife.OnEditorAction;
import butterknife.OnTextChanged;

import com.google.firebase.auth.FirebaseAuth;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.Topic;
import com.calvalio.CTPM.ui.AvatarView;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;

public class TopicCreateScreen extends LiveScreen {
    @BindView(R.id.avatar)
    AvatarView avatar;
    @BindView(R.id.username)
    TextView username;
    @BindView(R.id.content)
    TextView content;
    @BindView(R.id.post)
    Button post;
    @BindView(R.id.count_text)
    TextView countText;

    /**
     * Set on the first start and cleared only by a post.
     */
    private boolean drafting;

    public TopicCreateScreen() {
        super(R.layout.screen_topic_create);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This 160-character cap matches the 160 used for the counter in onContentChanged.
        content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        // The text wraps over any number of lines while the keyboard still shows a send action.
        content.setHorizontallyScrolling(false);
        content.setMaxLines(Integer.MAX_VALUE);
        content.setImeOptions(EditorInfo.IME_ACTION_SEND);

        int disabledColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.topic_disabled_button);
        post.getBackground().setColorFilter(disabledColor, PorterDuff.Mode.SRC_ATOP);

        // Run once so the counter and the button match the starting text.
        onContentChanged();
        if (getFirebaseUser() != null) {
            setUsername(getFirebaseUser());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window resizes for the keyboard while composing. onStop() restores pan mode.
        super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (!drafting) {
            drafting = true;
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live,
                    R.string.stats_live_start_drafting_topic,
                    getService());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        content.requestFocus();
        // The field takes focus and opens the keyboard on every resume.
        showKeyboardFor(content);
    }

    @Override
    public void onStop() {
        super.onStop();
        super.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (drafting) {
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live,
                    R.string.stats_live_cancel_drafting_topic,
                    getService());
        }
    }

    @Override
    public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
        super.onAuthStateChanged(firebaseAuth);
        com.google.firebase.auth.FirebaseUser user = super.getFirebaseUser();
        if (user != null) {
            // The avatar and badge images are built from the user's uid and the current badge.
            avatar.setAvatarUrl(MapIconRenderer.getAvatarUrl(user.getUid()))
                    .setBadgeUrl(MapIconRenderer.getBadgeUrl(getBadge()));
            setUsername(user);
        }
    }

    @Override
    public void onBadgeChanged() {
        super.onBadgeChanged();
        avatar.setBadgeUrl(MapIconRenderer.getBadgeUrl(getBadge()));
    }

    @OnTextChanged(R.id.content)
    public void onContentChanged() {
        // For example, 145 characters leave 15 (yellow), 155 leave 5 (red), and 120 leave 40 (the
        // normal color).
        int charLeft = 160 - content.length();
        int textColor;
        if (charLeft < 10) {
            textColor = R.color.alert_red;
        } else if (charLeft < 30) {
            textColor = R.color.alert_yellow;
        } else {
            textColor = R.color.topic_text_title_cell_color;
        }

        int color = android.support.v4.content.ContextCompat.getColor(getContext(), textColor);
        countText.setTextColor(color);
        countText.setText(String.valueOf(charLeft));

        // A color of 0 means the tint stays as it is. The button is re-tinted only when it
        // switches between enabled and disabled, not on every keystroke.
        int filterColor = 0;
        if (content.getText().length() >= 1 && !post.isEnabled()) {
            filterColor = getService().getPathColor();
            post.setEnabled(true);
        } else if (content.getText().length() == 0) {
            filterColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.topic_disabled_button);
            post.setEnabled(false);
        }
        if (filterColor != 0) {
            // mutate() keeps the tint from reaching other drawables loaded from the same resource.
            post.getBackground().mutate().setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    @OnEditorAction(R.id.content)
    public boolean onEnterClick() {
        if (post.isEnabled()) {
            onPostClick();
        }
        // Always consumes the action, even when the button is disabled and nothing is posted.
        return true;
    }

    @OnClick(R.id.post)
    public void onPostClick() {
        // Cleared so the following onStop does not track a cancelled draft.
        drafting = false;
        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_live,
                R.string.stats_live_create_topic,
                getService());

        Topic topic = new Topic();
        topic.setUser(getFirebaseUser(), getBadge());
        topic.setContent(content.getText().toString());
        org.greenrobot.eventbus.EventBus.getDefault().post(new TopicEvents.TopicSelected(topic));
    }

    private void setUsername(com.google.firebase.auth.FirebaseUser user) {
        this.username.setText(user.getDisplayName());
    }
}
