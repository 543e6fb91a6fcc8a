/*
 * Turns a placemark's generic actions into a bottom sheet for four ids handled in the app:
 * open-url, directions-to-here, copy-to-clipboard and edit-location. canHandleLocally filters the
 * actions, and showActionSheet gives each kept action a new menu id. A tap finds the action by
 * that id and passes it to performAction, which dispatches on the id. The activity given at
 * construction supplies routing, dialogs and the user location.
 */
package com.calvalio.CTPM.layer;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.event.BundleEvents;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.dialog.SaveLocationDialog;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerAction;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.util.NumberFormatUtils;

public class PlacemarkActionMenu extends PlacemarkActionHandler {
    private TransitActivity activity;

    public PlacemarkActionMenu(TransitActivity context) {
        super(context);
        this.activity = context;
    }

    @Override
    public boolean acceptsPlacemark(MapLayer layer, MapLayerPlacemark placemark) {
        TransitActivity transitActivity = activity;

        // Returns on the first action that is valid and has one of the four ids: true for a live
        // layer, false for a cached one. Unlike canHandleLocally, argument counts and API level
        // are not checked here.
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            // The SharingLayer is passed to isValid only when this object is one; otherwise null
            // is passed.
            SharingLayer sharingLayer = this instanceof SharingLayer ? (SharingLayer) this : null;

            if (action.isValid(transitActivity, transitActivity.getUserLocation(), placemark.getPosition(), sharingLayer, layer) && ("open-url".equalsIgnoreCase(action.getId()) || "directions-to-here".equalsIgnoreCase(action.getId()) || "copy-to-clipboard".equalsIgnoreCase(action.getId()) || "edit-location".equalsIgnoreCase(action.getId()))) {
                return !layer.isCached();
            }
        }

        return false;
    }

    @Override
    public void showLayer(MapLayer layer) {
    }

    @Override
    public void showActionSheet(Activity activity, MapLayer layer, final MapLayerPlacemark placemark, final com.google.android.gms.maps.model.Marker fromMarker) {
        // Rebinds the weak context to the activity showing the sheet, which copyToClipboard later
        // reads.
        super.setContext(activity);
        com.cocosw.bottomsheet.BottomSheet.Builder builder = new com.cocosw.bottomsheet.BottomSheet.Builder(activity);

        TransitActivity transitActivity = (TransitActivity) activity;
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (canHandleLocally(action, transitActivity, placemark, layer)) {
                // Ids are regenerated each time the sheet opens, so taps are matched against the
                // ids set here.
                action.setMenuId(PlacemarkActionHandler.generateViewId());
                builder.sheet(action.getMenuId(), action.getTitle());
            }
        }

        builder.listener((dialog, which) -> onActionClicked(dialog, which, layer, placemark, fromMarker));
        com.cocosw.bottomsheet.BottomSheet sheet = builder.build();
        sheet.getMenu().add(R.id.cancel_group, R.id.cancel, 0, R.string.cancel);
        sheet.show();
        com.calvalio.CTPM.util.StatsTracker.getInstance(activity).trackEvent(R.string.stats_sharing, R.string.stats_service_show_action_sheet, layer.getName());
    }

    public boolean canHandleLocally(MapLayerAction action, TransitActivity activity, MapLayerPlacemark placemark, MapLayer layer) {
        SharingLayer sharingLayer = this instanceof SharingLayer ? (SharingLayer) this : null;
        // A null placemark is tolerated, and the action is then checked without a position.
        LatLng pos = placemark != null ? placemark.getPosition() : null;

        if (action.isValid(activity, activity.getUserLocation(), pos, sharingLayer, layer)) {
            // open-url and copy-to-clipboard need at least one argument. Clipboard copying is also
            // limited to API 11 and later.
            if ("open-url".equalsIgnoreCase(action.getId()) && action.getArgs().size() > 0) {
                return true;
            } else if ("directions-to-here".equalsIgnoreCase(action.getId())) {
                return true;
            } else if ("edit-location".equalsIgnoreCase(action.getId())) {
                return true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                if ("copy-to-clipboard".equalsIgnoreCase(action.getId()) && action.getArgs().size() > 0) {
                return true;
            }
        }

        return false;
    }

    private void onActionClicked(DialogInterface dialog, int which, MapLayer layer, MapLayerPlacemark placemark, com.google.android.gms.maps.model.Marker fromMarker) {
        // A tap whose id matches no action, such as the cancel item, does nothing.
        for (MapLayerAction action : placemark.getModelInfo().getActions()) {
            if (which == action.getMenuId()) {
                performAction(action, layer, placemark, fromMarker);
                break;
            }
        }
    }

    public void performAction(MapLayerAction action, MapLayer layer, MapLayerPlacemark placemark, com.google.android.gms.maps.model.Marker fromMarker) {
        if ("open-url".equalsIgnoreCase(action.getId())) {
            openUrls(action);
        } else if ("directions-to-here".equalsIgnoreCase(action.getId())) {
            openDirections(action, placemark);
        } else if ("copy-to-clipboard".equalsIgnoreCase(action.getId())) {
            copyToClipboard(action);
        } else if ("edit-location".equalsIgnoreCase(action.getId())) {
            editLocation(action, placemark, fromMarker);
        }
    }

    /**
     * Each argument posts its own web view event, so an action with two URLs opens two screens.
     */
    private void openUrls(MapLayerAction action) {
        for (String url : action.getArgs()) {
            Bundle b = new Bundle();
            b.putString("url", url);
            b.putString("title", null);
            org.greenrobot.eventbus.EventBus.getDefault().post(new BundleEvents.BundleWithCode(R.layout.screen_webview, b));
        }
    }

    private void openDirections(MapLayerAction action, MapLayerPlacemark placemark) {
        Bundle b = new Bundle();
        // Routes from the user's current location to the placemark.
        b.putSerializable("from", activity.getUserLocation());
        b.putSerializable("to", placemark.asPlacemark());
        activity.showRouting(b);
    }

    private void editLocation(MapLayerAction action, final MapLayerPlacemark placemark, final com.google.android.gms.maps.model.Marker fromMarker) {
        Placemark p = placemark.asPlacemark();
        // The placemark id must be numeric, because Integer.parseInt throws on anything else.
        p.setId(Integer.parseInt(placemark.getId()));
        p.setFavoriteName(placemark.getName());

        Bundle b = new Bundle();
        b.putSerializable("placemark", p);

        // The favorite type comes from the last dash-separated part of the icon name, used as an
        // index into FavoriteType. For example, an icon named "fav-2" selects values()[2].
        String[] s = placemark.getAnnotationInfo().getIcon().split("-");
        if (s.length > 0) {
            String favoriteType = s[s.length - 1];
            p.setFavoriteType(Placemark.FavoriteType.values()[Integer.parseInt(favoriteType)]);
        }

        SaveLocationDialog dialog = new SaveLocationDialog();
        dialog.setArguments(b);
        dialog.show(activity.getSupportFragmentManager(), "save_location");
        // The listener is attached after show; it runs when the dialog reports a save.
        dialog.setListener(new SaveLocationDialog.SaveListener() {
            @Override
            public void onLocationSaved(DialogInterface dialog, Placemark favorite) {
                // Only a non-empty new name renames the placemark and its marker. The sharing
                // systems are refreshed only while a map layer is present.
                if (!NumberFormatUtils.isEmpty(favorite.getFavoriteName())) {
                    placemark.setName(favorite.getFavoriteName());
                    fromMarker.setTitle(placemark.getName());

                    if (activity.getMapLayer() != null) {
                        TransitLib.getInstance(getContext()).updateSharingSystems(true);
                    }
                }
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void copyToClipboard(MapLayerAction action) {
        ClipboardManager clipboard = (ClipboardManager) super.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument serves as both the clip label and the copied text.
        clipboard.setPrimaryClip(ClipData.newPlainText(action.getArgs().get(0), action.getArgs().get(0)));
    }
}
