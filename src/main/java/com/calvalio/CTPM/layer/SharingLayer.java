/*
 * Base class for placemark layers backed by a sharing service that needs a user sign-in. The
 * signed-in username is kept in the private "Transit" shared preferences under a per-layer key,
 * and it is mirrored in a field. Subclasses implement getServiceName and signIn. They can call
 * showLoginDialog or showLoginWebDialog to collect credentials, and either of these returns null
 * when the hosting Activity is finishing. The "sign-in" placemark action is routed to signIn.
 * Every other action falls through to PlacemarkActionMenu.
 */
package com.calvalio.CTPM.layer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.dialog.SharingServiceLoginDialog;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;

public abstract class SharingLayer extends PlacemarkActionMenu {

  /**
   * Prefix of the preferences key. The username is stored under layerKey + "_username".
   */
  private final String layerKey;
  private final SharedPreferences preferences;
  /**
   * Loaded from preferences in the constructor. setUsername and signOut keep this field and the
   * stored value in step.
   */
  private String username = null;

  public SharedPreferences getPreferences() {
    return preferences;
  }

  /**
   * The context must be a TransitActivity, or the cast throws ClassCastException.
   */
  public SharingLayer(Context context, String layerKey) {
    super((TransitActivity) context);
    this.layerKey = layerKey;
    preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
    username = preferences.getString(layerKey + "_username", null);
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    // apply() writes to disk asynchronously, but the field is updated at once, so getUsername sees
    // the new value right away.
    preferences.edit().putString(layerKey + "_username", username).apply();
    this.username = username;
  }

  public abstract String getServiceName();

  public final boolean isSignedIn(MapLayer layer) {
    // A null layer falls back to layer id 0; the base check ignores the id, so only overrides tell
    // layers apart.
    return layer != null ? hasUsername(layer.getId()) : hasUsername(0);
  }

  /**
   * In this base version the layer id is ignored. The result is true whenever a username is stored
   * and NumberFormatUtils.isEmpty rejects it as empty.
   */
  public boolean hasUsername(int layerId) {
    return !NumberFormatUtils.isEmpty(username);
  }

  public abstract void signIn(MapLayer layer, LatLng location, MapLayerPlacemark placemark);

  public void signOut(MapLayer layer) {
    if (layer != null) {
      // The sign-out event is tracked only for a non-null layer. The stored username is cleared
      // either way.
      com.calvalio.CTPM.model.stats.StatsTracker.getInstance(super.getContext()).trackPlacemarkEvent(layer, null, "sign-out", null);
    }
    preferences.edit().remove(layerKey + "_username").apply();
    username = null;
  }

  @Override
  public boolean canHandleLocally(final MapLayerAction action, final TransitActivity context, final MapLayerPlacemark placemark, final MapLayer layer) {
    // The action id is matched without regard to case. The check uses the user's current location
    // and, when a placemark is given, that placemark's position.
    if ("sign-in".equalsIgnoreCase(action.getId())) {
      LatLng location = placemark != null ? placemark.getPosition() : null;
      return action.isValid(context, context.getUserLocation(), location, this, layer);
    } else {
      return super.canHandleLocally(action, context, placemark, layer);
    }
  }

  @Override
  public void performAction(final MapLayerAction action, final MapLayer layer, final MapLayerPlacemark placemark, final com.google.android.gms.maps.model.Marker googleMap) {
    if ("sign-in".equalsIgnoreCase(action.getId())) {
      // No location is passed here, so signIn gets null for it.
      signIn(layer, null, placemark);
    } else {
      super.performAction(action, layer, placemark, googleMap);
    }
  }

  protected SharingServiceLoginDialog showLoginDialog(SharingServiceLoginDialog.LoginListener loginListener, final MapLayer layer) {
    // The dialog is skipped when the context is an Activity that is finishing. The method then
    // returns null, so callers must check for null before using the result.
    if (!(super.getContext() instanceof Activity) || !((Activity) super.getContext()).isFinishing()) {
      SharingServiceLoginDialog dialog = new SharingServiceLoginDialog(super.getContext(), R.style.DialogStyle, loginListener);
      dialog.setRouteLogo(layer.getLogo(), layer.getColor());
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          // Records a cancelled sign-in against the layer's name.
          StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_cancel_sign_in, layer.getName());
        }
      });
      dialog.setForgotPasswordUrl(layer.getPasswordRecoveryUrl());
      dialog.show();
      // The sign-in is reported to both trackers only after the dialog has been shown.
      StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_sign_in, layer.getName());
      com.calvalio.CTPM.model.stats.StatsTracker.getInstance(super.getContext()).trackPlacemarkEvent(layer, null, "sign-in-attempt", null);
      return dialog;
    }
    return null;
  }

  protected Dialog showLoginWebDialog(final MapLayer layer, String url, WebViewClient loginWebViewClient) {
    if (!(super.getContext() instanceof Activity) || !((Activity) super.getContext()).isFinishing()) {
      WebView webView = new WebView(super.getContext());
      webView.loadUrl(url);
      webView.setWebViewClient(loginWebViewClient);
      // The height is capped at 80% of the screen height and at 1024 px. A 1920 px screen gives
      // 1024, and a 1000 px screen gives 800.
      int height = (int) Math.min(super.getContext().getResources().getDisplayMetrics().heightPixels * 0.8f, 1024);

      FrameLayout layout = new FrameLayout(super.getContext());
      layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      // The web view fills the width, and its height is the capped height computed above.
      layout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
      Dialog dialog = new Dialog(super.getContext());
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(layout);
      dialog.setCancelable(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_cancel_sign_in, layer.getName());
        }
      });
      dialog.show();
      StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_sign_in, layer.getName());
      com.calvalio.CTPM.model.stats.StatsTracker.getInstance(super.getContext()).trackPlacemarkEvent(layer, null, "sign-in-attempt", null);
      return dialog;
    }
    return null;
  }
}
