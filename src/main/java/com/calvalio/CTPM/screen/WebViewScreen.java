/*
 * Fragment that shows the "url" argument in a WebView created in code. It sets the action bar
 * title from the "title" argument, or from the page once loaded. WebClient routes http(s) links,
 * except play.google.com, into the view and hands every other URL to an ACTION_VIEW intent. The
 * same routing is used for the first load. It also shows a spinner while a page loads.
 * isRootScreen steps back through web history before letting the screen close.
 */
package com.calvalio.CTPM.screen;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.BindView;

import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;

import org.greenrobot.eventbus.EventBus;

public class WebViewScreen extends BaseFragment {
    @BindView(R.id.webview_container) protected FrameLayout container;
    @BindView(R.id.webview_loading) protected ImageView webViewLoading;
    @BindView(R.id.webview_loading_filter) protected View webViewLoadingFilter;
    /**
     * Created in onViewCreated rather than bound, so it is null before that.
     */
    protected WebView webView;
    private String url;
    private String title;
    private ProgressDrawable progressDrawable;
    private ActionBar actionBar;

    public WebViewScreen() {
        super(R.layout.screen_webview);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = super.getArguments();
        if (bundle != null && bundle.containsKey("url")) {
            url = bundle.getString("url");
            title = bundle.getString("title");
        }

        // Assumes the host activity is a TransitActivity.
        actionBar = ((TransitActivity) super.getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

            if (title != null) {
                actionBar.setTitle(title);
            }
        }

        webView = new WebView(view.getContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Inserted at index 0 so the loading image and filter stay drawn above it.
        container.addView(webView, 0, lp);

        WebClient webClient = new WebClient();
        webView.setWebViewClient(webClient);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.getSettings().setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.getSettings().setDisplayZoomControls(false);
        }
        // Scale 1 with overview mode and wide viewport opens pages zoomed out to fit the screen
        // width.
        webView.setInitialScale(1);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // The initial URL goes through the same handling as in-page navigation
        webClient.shouldOverrideUrlLoading(webView, url);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // The progress drawable exists only on API 14 and later, so WebClient null-checks it.
            float strokeWidth = super.getActivity().getResources().getDimension(R.dimen.progress_width);
            progressDrawable = new ProgressDrawable(Color.BLACK, strokeWidth);
            webViewLoading.setImageDrawable(progressDrawable);
        }
    }

    @Override
    public boolean isRootScreen() {
        if (super.getActivity() != null && super.isVisible()) {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            }
        }
        EventBus.getDefault().post(new BundleEvents.Started());
        return false;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        actionBar = null;
    }

    private class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean isOverridden = true;
            if (url != null && url.startsWith("http") && !url.contains("play.google.com")) {
                view.loadUrl(url);
            } else {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    isOverridden = false;
                }
            }
            return isOverridden;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            webViewLoading.setVisibility(View.VISIBLE);
            webViewLoadingFilter.setVisibility(View.VISIBLE);
            if (progressDrawable != null) {
                progressDrawable.start();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            webViewLoading.setVisibility(View.GONE);
            webViewLoadingFilter.setVisibility(View.GONE);
            if (progressDrawable != null) {
                progressDrawable.stop();
            }

            // The page title is used only when no title argument was given and the action bar is
            // still held.
            if (title == null && actionBar != null) {
                actionBar.setTitle(webView.getTitle());
            }

        }
    }
}
