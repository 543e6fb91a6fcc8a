/*
 * Runs the options screen: an expandable list of transit modes, map layers, trip planner toggles
 * and, when signed in, an account entry. A loader supplies a TransitMode[][]. Row 0 holds the
 * sorted transit modes; row 1 holds layers, with "uber" entries filed under transit modes.
 * Clicking flips an item's checked state and either writes it to the "Transit" shared preferences
 * or passes it to TransitLib. Sharing layers come from the SharingMapLayer given to
 * onLayerAttached, and each gets a sign-in, account or sign-out click listener. The screen
 * registers as a listener on resume and removes itself on pause.
 */
package com.calvalio.CTPM.screen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.cocosw.bottomsheet.BottomSheet;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.OptionsAdapter;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.layer.PlacemarkActionHandler;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.loader.TransitModeLoader;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.TransitMode;
import com.calvalio.CTPM.util.AssetUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OptionScreen extends BaseFragment implements LoaderManager.LoaderCallbacks<TransitMode[][]>, ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, PlacemarkActionHandler.ActionListener, SharingMapLayer.SharingLayerListener, SharingMapLayer.LayersUpdatedListener {
  @BindView(R.id.about_powered_by)
  protected View poweredBy;
  private OptionsAdapter adapter;
  private SharingMapLayer layerManager;
  private SharedPreferences preferences;

  public OptionScreen() {
    super(R.layout.screen_options, R.string.options);
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);

    // The adapter must exist before onLayerAttached, which only touches the adapter when it is
    // non-null. Passing the stored field re-applies a manager kept from an earlier attach; on
    // first attach it is null and nothing happens.
    adapter = new OptionsAdapter(context);
    onLayerAttached(layerManager);
    // This file holds the "mini_walk" and "useImperialSystem" flags read and written below.
    preferences = context.getSharedPreferences("Transit", Context.MODE_PRIVATE);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    ExpandableListView listView = ButterKnife.findById(view, R.id.transit_mode);
    listView.setAdapter(adapter);
    listView.setOnGroupClickListener(this);
    listView.setOnChildClickListener(this);

    // If the JSON is bad or has no "about_screen" object, the error is logged only in debug builds
    // and the footer keeps its layout visibility. A missing "show_powered_by" reads as false,
    // which hides it.
    String config = AssetUtils.readAssetAsString("configuration.json", getActivity());
    try {
      JSONObject configJson = new JSONObject(config).getJSONObject("about_screen");
      boolean poweredByVisibility = configJson.optBoolean("show_powered_by");
      poweredBy.setVisibility(poweredByVisibility ? View.VISIBLE : View.GONE);

      // The footer is added only when the list has none yet, so it is never added twice. It must
      // first leave its layout parent, because a view can have only one parent, and its layout
      // params are rewrapped in the list's type.
      if (poweredByVisibility && listView.getFooterViewsCount() == 0) {
        ViewGroup parent = (ViewGroup) poweredBy.getParent();
        parent.removeView(poweredBy);

        poweredBy.setLayoutParams(new ExpandableListView.LayoutParams(poweredBy.getLayoutParams()));
        listView.setFooterDividersEnabled(false);
        listView.addFooterView(poweredBy);
      }
    } catch (JSONException e) {
      if (TransitActivity.debugBuild) {
        Log.e("Transit", "Cannot read configuration", e);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    getLoaderManager().initLoader(0, null, this);
    if (layerManager != null) {
      layerManager.addListener(this);
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Pause undoes both registrations: on the manager here, and on each layer's action handler,
    // where the layer click listener added this screen.
    if (layerManager != null) {
      layerManager.removeListener(this);

      for (MapLayer layer : layerManager.getMapLayers()) {
        if (layer != null) {
          PlacemarkActionHandler handler = layerManager.getProviders().get(layer.getServiceId());
          if (handler != null) {
            handler.removeListener(this);
          }
        }
      }
    }
  }

  @Override
  public Loader<TransitMode[][]> onCreateLoader(int id, Bundle args) {
    return new TransitModeLoader(getActivity());
  }

  @Override
  public void onLoadFinished(Loader<TransitMode[][]> loader, TransitMode[][] transitModes) {
    populateOptions(loader, transitModes);
  }

  public void populateOptions(Loader<TransitMode[][]> loader, TransitMode[][] transitModes) {
    // The list is cleared on every load, so a null result leaves it empty, without even the trip
    // planner options.
    adapter.clear();

    if (transitModes != null) {
      // Row 0 is copied, sorted, and added with null entries skipped.
      if (transitModes[0] != null && transitModes[0].length > 0) {
        List<TransitMode> modes = new ArrayList<>(transitModes.length);
        Collections.addAll(modes, transitModes[0]);
        Collections.sort(modes);

        for (TransitMode mode : modes) {
          if (mode != null) {
            adapter.addTransitMode(mode, R.string.transit_modes);
          }
        }
      }

      // Row 1 is walked twice so that "uber" entries come first, under the transit modes heading.
      // For example, [bikes, Uber, scooters] puts Uber under transit modes, then bikes and
      // scooters under map layers in that order.
      if (transitModes.length > 1 && transitModes[1] != null && transitModes[1].length > 0) {
        for (TransitMode mode : transitModes[1]) {
          if (mode != null && "uber".equalsIgnoreCase(mode.getName())) {
            adapter.addTransitMode(mode, R.string.transit_modes);
          }
        }

        for (TransitMode mode : transitModes[1]) {
          if (mode != null && !"uber".equalsIgnoreCase(mode.getName())) {
            adapter.addTransitMode(mode, R.string.map_layers);
          }
        }
      }

      adapter.addOption(R.string.minimize_walking, preferences.getBoolean("mini_walk", false), R.string.trip_planner);
      // The stored flag is inverted: metric shows as checked when useImperialSystem is false.
      adapter.addOption(R.string.use_metric_system, !preferences.getBoolean("useImperialSystem", false), R.string.trip_planner);

      FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
      if (user != null) {
        final OptionsAdapter.Item item = new OptionsAdapter.Item();
        item.setTitle(getString(R.string.transit_live));
        item.setSubtitle(getString(R.string.signed_in_as, user.getDisplayName()));
        item.setClickable(true);
        // Clicking signs the user out of Firebase and removes this account item from the list.
        item.setClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            FirebaseAuth.getInstance().signOut();
            adapter.removeItem(item);
          }
        });
        adapter.addItem(item);
      }
    }
  }

  @Override
  public void onLoaderReset(Loader<TransitMode[][]> loader) {
    // NOP
  }

  @Override
  public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
    boolean result = false;
    OptionsAdapter.Item optionItem = adapter.getItem(groupPosition);
    if (optionItem.getData() instanceof TransitMode) {
      if (optionItem.getChildren().size() == 0) {
        result = true;
        toggleMode(null, optionItem, -1);
      } else if (optionItem.getChildren().size() == 1) {
        result = true;
        toggleMode(optionItem, optionItem.getChildren().get(0), 0);
      }
    } else if (optionItem.getData() instanceof Integer) {
      result = true;
      optionItem.setChecked(!optionItem.isChecked());

      if (Integer.valueOf(optionItem.getData().toString()) == R.string.minimize_walking) {
        TransitLib.getInstance(getActivity()).setInForeground(true);
        preferences.edit().putBoolean("mini_walk", optionItem.isChecked()).apply();

        int actionID = optionItem.isChecked() ? R.string.stats_trip_planner_enable_minimize_walking : R.string.stats_trip_planner_disable_minimize_walking;
        StatsTracker.getInstance(getActivity()).trackEvent(R.string.stats_trip_planner, actionID);
      } else {
        preferences.edit().putBoolean("useImperialSystem", !optionItem.isChecked()).apply();
      }

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    return result;
  }

  @Override
  public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
    boolean result = false;
    OptionsAdapter.Item group = adapter.getItem(groupPosition);
    // The group's data is cast to TransitMode without a check. The child's position is its index
    // in the group's mode list, or -1 if it is not there.
    TransitMode mode = (TransitMode) group.getData();
    OptionsAdapter.Item child = adapter.getChildItem(groupPosition, childPosition);
    if (child.getData() instanceof TransitMode) {
      result = true;
      toggleMode(group, child, mode.getModes().indexOf(child.getData()));
    }
    return result;
  }

  private void toggleMode(OptionsAdapter.Item parent, OptionsAdapter.Item child, int position) {
    // The checked state is flipped first, and the enabled flag is copied from it. A child is sent
    // under its parent's id when a parent is given, otherwise under its own id.
    child.setChecked(!child.isChecked());

    TransitMode config = (TransitMode) child.getData();
    config.setEnabled(child.isChecked());

    int id = config.getId();
    if (parent != null) {
      id = ((TransitMode) parent.getData()).getId();
    }

    FragmentActivity activity = getActivity();
    TransitLib lib = TransitLib.getInstance(activity);
    // An entry with minor -1 and no image is handled as a sharing system; everything else goes to
    // toggleTransitMode with the child position. Stats are sent only for UNKNOWN or UBER types,
    // with 1 for enabled and 0 for disabled.
    if (config.getMinor() == -1 && config.getImage() == null) {
      lib.toggleSharingSystem(id, config.isEnabled());

      if (config.getType() == TransitMode.Type.UNKNOWN || config.getType() == TransitMode.Type.UBER) {
        StatsTracker.getInstance(activity).trackEventWithProperties(R.string.stats_sharing, R.string.stats_sharing_disable_layer, config.isEnabled() ? 1 : 0, config.getName(), null);
      }

      lib.setMapVisible(true);
    } else {
      lib.toggleTransitMode(id, config.isEnabled(), position);
    }
    lib.setInForeground(true);

    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  private View.OnClickListener createLayerClickListener(final MapLayer layer, final SharingLayer sharingLayer) {
    return new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sharingLayer.addListener(OptionScreen.this);

        // There are three paths. If not signed in, it signs in with the user's location, or null
        // when there is none. If signed in and the layer has an account URL, it shows the account
        // options. Otherwise it signs out at once. In every case the map is then made visible and
        // the library set to the foreground.
        if (!sharingLayer.isSignedIn(layer)) {
          // This cast requires the host activity to be a TransitActivity.
          Placemark userLocation = ((TransitActivity) getActivity()).getUserLocation();
          LatLng latLng = userLocation != null ? userLocation.getLatLng() : null;
          sharingLayer.signIn(layer, latLng, null);
        } else if (!NumberFormatUtils.isEmpty(layer.getAccountUrl())) {
          showAccountOptions(layer, sharingLayer);
        } else {
          sharingLayer.signOut(layer);

          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }

        TransitLib.getInstance(getActivity()).setMapVisible(true);
        TransitLib.getInstance(getActivity()).setInForeground(true);
      }
    };
  }

  @Override
  public void onLayerAttached(SharingMapLayer layerManager) {
    // A null manager is ignored and the previous one is kept. If the adapter does not exist yet,
    // the manager is only stored, and onAttach applies it later.
    if (layerManager != null) {
      this.layerManager = layerManager;
      this.layerManager.addListener(this);

      if (adapter != null) {
        adapter.setMapLayer(layerManager);
        onLayersUpdated();
      }
    }
  }

  @Override
  public void onPlacemarksLoaded(MapLayer layer, Object result) {
    // NOP
  }

  @Override
  public void onActionResult(MapLayer layer, MapLayerPlacemark marker, CarActionablePlacemarkService.CarActionStatus status) {
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onLayersUpdated() {
    if (layerManager != null && adapter != null) {
      for (MapLayer layer : layerManager.getMapLayers()) {
        if (layer != null) {
          PlacemarkActionHandler handler = layerManager.getProviders().get(layer.getServiceId());
          // Only handlers that are SharingLayers get a click listener, registered under the
          // layer's id.
          if (handler instanceof SharingLayer) {
            SharingLayer sharingLayer = (SharingLayer) handler;
            View.OnClickListener layerClickListener = createLayerClickListener(layer, sharingLayer);
            adapter.setLayerListener(layer.getId(), sharingLayer, layerClickListener);
          }
        }
      }

      adapter.notifyDataSetChanged();
    }
  }

  private void showAccountOptions(final MapLayer layer, final SharingLayer sharingLayer) {
    BottomSheet accountOptions = new BottomSheet.Builder(getActivity()).sheet(R.menu.map_layer_options).title(layer.getName()).listener(new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // The cases are the item ids of the map_layer_options menu; any other id does nothing.
        switch (which) {
          case R.id.map_layer_account:
            openAccountUrl(layer);
            break;
          case R.id.sign_out:
            sharingLayer.signOut(layer);
            adapter.notifyDataSetChanged();
            break;
        }
      }
    }).build();
    accountOptions.show();
  }

  private void openAccountUrl(MapLayer layer) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(layer.getAccountUrl()));
    startActivity(intent);
  }

  /**
   * OptionScreen_ViewBinding wires this to the powered-by button.
   */
  @OnClick(R.id.power_by_button)
  public void openPlayStorePage() {
    AboutScreen.openReviewPage(true, getContext());
  }
}
