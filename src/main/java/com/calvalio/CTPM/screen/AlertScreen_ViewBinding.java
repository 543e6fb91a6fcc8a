/*
 * Connects an AlertScreen to its layout. Each required view is found by id in source, cast to its
 * field type and stored on the target. The subscribe button and the three joke views also get
 * click listeners that call onSubscribeClick and onJokeClick. Those clickable views are kept in
 * fields here so that unbind can detach their listeners; unbind also clears the target's fields,
 * so the screen must not use them afterwards.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.IconButton;

public class AlertScreen_ViewBinding<T extends AlertScreen> extends BaseItinerariesScreen_ViewBinding<T> {
  private View subscribeButtonView;

  private View jokeTitleView;

  private View jokeTextView;

  private View jokePowerView;

  public AlertScreen_ViewBinding(final T target, View source) {
    super(target, source);

    View view;
    // The description naming the field and method is used in the error raised when the view is
    // absent or not of the expected type.
    target.subscribeButton = Utils.castView(view = Utils.findRequiredView(source, R.id.alert_push_button, "field 'subscribeButton' and method 'onSubscribeClick'"), R.id.alert_push_button, "field 'subscribeButton'", IconButton.class);
    subscribeButtonView = view;
    // DebouncingOnClickListener drops a repeat click that arrives right after one it has just
    // handled, then forwards to the screen.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSubscribeClick();
      }
    });
    target.emptyContainer = Utils.findRequiredView(source, R.id.empty_alerts, "field 'emptyContainer'");
    target.goodSyncDate = Utils.findRequiredViewAsType(source, R.id.alert_good_sync_date, "field 'goodSyncDate'", TextView.class);
    target.jokeTitle = Utils.castView(view = Utils.findRequiredView(source, R.id.alert_joke_title, "field 'jokeTitle' and method 'onJokeClick'"), R.id.alert_joke_title, "field 'jokeTitle'", TextView.class);
    jokeTitleView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onJokeClick(clicked);
      }
    });
    target.jokeText = Utils.castView(view = Utils.findRequiredView(source, R.id.alert_joke_text, "field 'jokeText' and method 'onJokeClick'"), R.id.alert_joke_text, "field 'jokeText'", TextView.class);
    jokeTextView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onJokeClick(clicked);
      }
    });
    target.jokePower = Utils.castView(view = Utils.findRequiredView(source, R.id.alert_joke_power, "field 'jokePower' and method 'onJokeClick'"), R.id.alert_joke_power, "field 'jokePower'", TextView.class);
    jokePowerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onJokeClick(clicked);
      }
    });
  }

  @Override
  public void unbind() {
    // target is read before super.unbind() so this method still holds it for clearing the fields
    // below.
    T target = this.target;

    super.unbind();
    target.subscribeButton = null;
    target.emptyContainer = null;
    target.goodSyncDate = null;
    target.jokeTitle = null;
    target.jokeText = null;
    target.jokePower = null;

    subscribeButtonView.setOnClickListener(null);
    subscribeButtonView = null;
    jokeTitleView.setOnClickListener(null);
    jokeTitleView = null;
    jokeTextView.setOnClickListener(null);
    jokeTextView = null;
    jokePowerView.setOnClickListener(null);
    jokePowerView = null;
  }
}
