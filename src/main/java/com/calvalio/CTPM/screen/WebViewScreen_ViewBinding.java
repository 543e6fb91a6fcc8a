/*
 * View binder that fills WebViewScreen's container, loading image and loading filter from the
 * inflated view, failing if any required view is missing. unbind clears those fields and the
 * target. A second call throws.
 */
package com.calvalio.CTPM.screen;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.calvalio.CTPM.R;

public class WebViewScreen_ViewBinding<T extends WebViewScreen> implements Unbinder {
  protected T target;

  public WebViewScreen_ViewBinding(T target, View source) {
    this.target = target;

    target.container = Utils.findRequiredViewAsType(source, R.id.webview_container, "field 'container'", FrameLayout.class);
    target.webViewLoading = Utils.findRequiredViewAsType(source, R.id.webview_loading, "field 'webViewLoading'", ImageView.class);
    target.webViewLoadingFilter = Utils.findRequiredView(source, R.id.webview_loading_filter, "field 'webViewLoadingFilter'");
  }

  @Override
  public void unbind() {
    T target = this.target;
    // The target is nulled at the end, so this check turns a repeated unbind into an exception
    // instead of a silent no-op.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.container = null;
    target.webViewLoading = null;
    target.webViewLoadingFilter = null;

    this.target = null;
  }
}
