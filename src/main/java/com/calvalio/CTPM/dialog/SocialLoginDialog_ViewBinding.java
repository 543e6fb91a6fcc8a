/*
 * Connects a SocialLoginDialog to its inflated layout. The constructor looks up each required
 * view, stores four of them in the dialog's fields, and sends clicks on the close, Facebook,
 * Google and Twitter views to onCloseClick and onLoginClick. unbind reverses all of this by
 * nulling those fields and removing the listeners, and it may run only once.
 */
package com.calvalio.CTPM.dialog;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class SocialLoginDialog_ViewBinding<T extends SocialLoginDialog> implements Unbinder
{
    /**
     * Becomes null after unbind; a second unbind then throws.
     */
    protected T target;

    /**
     * The clicked views are kept so that unbind removes listeners from the same views the
     * constructor registered on.
     */
    private View closeButtonView;
    private View facebookView;
    private View twitterView;
    private View googleView;

    public SocialLoginDialog_ViewBinding(final T target, View source)
    {
        this.target = target;

        View view;
        // findRequiredView and its typed form throw, naming the given description, if the layout
        // lacks the id. Every id here must exist in the inflated layout.
        target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
        target.loading = Utils.findRequiredViewAsType(source, R.id.plan_loading, "field 'loading'", ImageView.class);
        target.content = Utils.findRequiredView(source, R.id.social_content, "field 'content'");
        view = Utils.findRequiredView(source, R.id.close_button, "field 'closeButton' and method 'onCloseClick'");
        target.closeButton = Utils.castView(view, R.id.close_button, "field 'closeButton'", ImageView.class);
        closeButtonView = view;
        // DebouncingOnClickListener ignores further clicks until the main thread has processed the
        // current one, so a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onCloseClick();
            }
        });
        // The three login views share onLoginClick, which tells them apart by view id. No dialog
        // fields are set for them.
        view = Utils.findRequiredView(source, R.id.connect_facebook, "method 'onLoginClick'");
        facebookView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onLoginClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connect_google, "method 'onLoginClick'");
        googleView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onLoginClick(v);
            }
        });
        view = Utils.findRequiredView(source, R.id.connect_twitter, "method 'onLoginClick'");
        twitterView = view;
        view.setOnClickListener(new DebouncingOnClickListener()
        {
            @Override
            public void doClick(View v)
            {
                target.onLoginClick(v);
            }
        });
    }

    @Override
    public void unbind()
    {
        T target = this.target;
        if (target == null)
        {
            throw new IllegalStateException("Bindings already cleared.");
        }


        target.title = null;
        target.loading = null;
        target.content = null;
        target.closeButton = null;

        // Listeners are removed before the references are dropped, so the views no longer call
        // into the dialog.
        closeButtonView.setOnClickListener(null);
        closeButtonView = null;
        facebookView.setOnClickListener(null);
        facebookView = null;
        googleView.setOnClickListener(null);
        googleView = null;
        twitterView.setOnClickListener(null);
        twitterView = null;

        this.target = null;
    }
}
