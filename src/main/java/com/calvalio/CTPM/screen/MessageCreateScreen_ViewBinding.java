/*
 * Binds the message-compose screen's views into its fields and routes input and button events to
 * its methods, then detaches all of it on unbind. The content field gets two hooks: its editor
 * action goes to onEnterClick, and each text change goes to onContentChanged through a watcher
 * kept so that unbind can remove that same instance. The post and resolve buttons pass taps
 * through debouncing listeners. Views that hold listeners are kept in fields, and unbind clears
 * the target's fields before detaching those listeners.
 */
package com.calvalio.CTPM.screen;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.OverScrollView;

public class MessageCreateScreen_ViewBinding<T extends MessageCreateScreen> extends BaseItinerariesScreen_ViewBinding<T> {
  private View contentView;
  /**
   * Kept because removeTextChangedListener needs the same instance that was added.
   */
  private TextWatcher contentTextWatcher;
  private View postView;
  private View resolveView;

  public MessageCreateScreen_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    view = Utils.findRequiredView(source, R.id.whats_happening_scroll, "field 'whatsHappeningScroll'");
    target.whatsHappeningScroll = Utils.castView(view, R.id.whats_happening_scroll, "field 'whatsHappeningScroll'", OverScrollView.class);
    view = Utils.findRequiredView(source, R.id.bottom_pull_text, "field 'bottomPullText'");
    target.bottomPullText = Utils.castView(view, R.id.bottom_pull_text, "field 'bottomPullText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.topic, "field 'topicContainer'");
    target.topicContainer = Utils.castView(view, R.id.topic, "field 'topicContainer'", ViewGroup.class);
    view = Utils.findRequiredView(source, R.id.comment_username, "field 'username'");
    target.username = Utils.castView(view, R.id.comment_username, "field 'username'", TextView.class);
    view = Utils.findRequiredView(source, R.id.comment_content, "field 'content', method 'onEnterClick', and method 'onContentChanged'");
    target.content = Utils.castView(view, R.id.comment_content, "field 'content'", TextView.class);
    contentView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
        // onEnterClick always returns true, so the text view treats every editor action as
        // handled.
        return target.onEnterClick();
      }
    });
    contentTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Fires on every edit, including deletions and pastes, so the count and the post button
        // follow each change.
        target.onContentChanged();
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(contentTextWatcher);
    view = Utils.findRequiredView(source, R.id.count_text, "field 'countText'");
    target.countText = Utils.castView(view, R.id.count_text, "field 'countText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.post, "field 'post' and method 'onPostClick'");
    target.post = Utils.castView(view, R.id.post, "field 'post'", Button.class);
    postView = view;
    // Debouncing drops a tap that arrives right after one already handled, which limits double
    // posts from a quick double tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onPostClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.resolve, "field 'resolve' and method 'onResolveClick'");
    // resolve and resolved are plain View fields, so they need no cast.
    target.resolve = view;
    resolveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onResolveClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.resolve_text, "field 'resolveText'");
    target.resolveText = Utils.castView(view, R.id.resolve_text, "field 'resolveText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.resolved, "field 'resolved'");
    target.resolved = view;
    view = Utils.findRequiredView(source, R.id.resolved_text, "field 'resolvedText'");
    target.resolvedText = Utils.castView(view, R.id.resolved_text, "field 'resolvedText'", TextView.class);
  }

  @Override
  public void unbind() {
    // Read before the base unbind runs, so the subclass's fields can still be cleared through this
    // local.
    T target = this.target;
    super.unbind();

    target.whatsHappeningScroll = null;
    target.bottomPullText = null;
    target.topicContainer = null;
    target.username = null;
    target.content = null;
    target.countText = null;
    target.post = null;
    target.resolve = null;
    target.resolveText = null;
    target.resolved = null;
    target.resolvedText = null;

    ((TextView) contentView).setOnEditorActionListener(null);
    ((TextView) contentView).removeTextChangedListener(contentTextWatcher);
    contentTextWatcher = null;
    contentView = null;
    postView.setOnClickListener(null);
    postView = null;
    resolveView.setOnClickListener(null);
    resolveView = null;
  }
}
