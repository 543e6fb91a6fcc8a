/*
 * Binds the views of a topic-creation layout into the target screen's fields and forwards user
 * input to the target's handlers. An editor action on the content field calls onEnterClick, each
 * text change calls onContentChanged, and taps on the post button call onPostClick. The content
 * view, its text watcher and the post view are kept in fields so that unbind can detach the same
 * listener instances it attached. unbind first lets the base binding unbind, then nulls the
 * target's fields and removes the listeners.
 */
package com.calvalio.CTPM.screen;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.AvatarView;

public class TopicCreateScreen_ViewBinding<T extends TopicCreateScreen> extends BaseItinerariesScreen_ViewBinding<T> {
    private View contentView;
    private TextWatcher contentTextWatcher;
    private View postView;

    public TopicCreateScreen_ViewBinding(final T target, View source) {
        super(target, source);

        target.avatar = Utils.findRequiredViewAsType(source, R.id.avatar, "field 'avatar'", AvatarView.class);
        target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
        // One view serves a field and two handler methods, so the description string names all
        // three and is used in the error if the id is missing.
        View view = Utils.findRequiredView(source, R.id.content, "field 'content', method 'onEnterClick', and method 'onContentChanged'");
        // castView checks the view that was already found against the field's type instead of
        // looking it up a second time.
        target.content = Utils.castView(view, R.id.content, "field 'content'", TextView.class);
        contentView = view;
        ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Whatever onEnterClick returns tells the TextView whether the editor action was
                // consumed.
                return target.onEnterClick();
            }
        });
        // The watcher is held in a field because removeTextChangedListener needs the exact
        // instance that was added.
        contentTextWatcher = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                target.onContentChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        ((TextView) view).addTextChangedListener(contentTextWatcher);
        target.countText = Utils.findRequiredViewAsType(source, R.id.count_text, "field 'countText'", TextView.class);
        view = Utils.findRequiredView(source, R.id.post, "field 'post' and method 'onPostClick'");
        target.post = Utils.castView(view, R.id.post, "field 'post'", Button.class);
        postView = view;
        // Butter Knife's debouncing listener drops clicks that arrive in quick succession, so a
        // fast double tap calls onPostClick once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.onPostClick();
            }
        });
    }

    @Override
    public void unbind() {
        // The target is read into a local before super.unbind() so this method can still clear its
        // fields afterwards.
        T target = this.target;
        super.unbind();
        target.avatar = null;
        target.username = null;
        target.content = null;
        target.countText = null;
        target.post = null;

        ((TextView) contentView).setOnEditorActionListener(null);
        ((TextView) contentView).removeTextChangedListener(contentTextWatcher);
        contentTextWatcher = null;
        contentView = null;

        postView.setOnClickListener(null);
        postView = null;
    }
}
