/*
 * Shows a Joke's optional title, its text and an optional attribution, and opens the attribution
 * URL on click. It can be fed directly through setJoke or as a Loader listener; a null joke hides
 * the whole view.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.Joke;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

public class JokeView extends LinearLayout implements Loader.OnLoadCompleteListener<Joke>, View.OnClickListener {
    @BindView(R.id.joke_title) protected TextView title;
    @BindView(R.id.joke_text) protected TextView content;
    @BindView(R.id.joke_power) protected TextView powerBy;
    /**
     * Holds a URL only while an attribution is shown; it is cleared whenever none is, so clicks
     * then do nothing.
     */
    private String attributionUrl;

    protected JokeView() {
        super(null);
    }

    public JokeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onLoadComplete(Loader<Joke> loader, final Joke joke) {
        setJoke(joke);
    }

    public void setJoke(Joke joke) {
        if (joke != null) {
            if (!NumberFormatUtils.isEmpty(joke.getTitle())) {
                title.setText(joke.getTitle());
                title.setVisibility(VISIBLE);
            }
            else {
                title.setVisibility(GONE);
            }

            content.setText(joke.getText());
            content.setVisibility(VISIBLE);
            attributionUrl = joke.getAttributionURL();

            // Markup attribution wins over plain text; with neither, the attribution view is
            // hidden and the URL dropped.
            if (!NumberFormatUtils.isEmpty(joke.getAttributionMarkup())) {
                powerBy.setText(RichTextUtils.createMarkupSpannable(powerBy, joke.getAttributionMarkup(), RouteImageUtility.RouteImageType.AUTOMATIC));
                powerBy.setVisibility(VISIBLE);
            }
            else if (!NumberFormatUtils.isEmpty(joke.getAttribution())) {
                powerBy.setText(joke.getAttribution());
                powerBy.setVisibility(VISIBLE);
            }
            else {
                powerBy.setVisibility(GONE);
                attributionUrl = null;
            }

            super.setVisibility(VISIBLE);
        }
        else {
            super.setVisibility(GONE);
            attributionUrl = null;
        }
    }

    @Override
    public void onClick(View v) {
        // With no attribution URL the click does nothing; otherwise an app that handles
        // ACTION_VIEW for that URI is started.
        if (!NumberFormatUtils.isEmpty(attributionUrl)) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(attributionUrl));
            super.getContext().startActivity(i);
        }
    }
}
