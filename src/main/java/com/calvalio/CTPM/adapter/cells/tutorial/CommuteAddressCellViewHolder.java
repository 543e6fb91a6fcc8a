/*
 * Shows one address suggestion in a recycler list and, when the row's ripple finishes, hands the
 * chosen place back to the commute configuration screen. The constructor binds the labels and
 * installs the ripple listener. bindData stores the place, address type and activity that this
 * listener later reads, so bindData must run before a tap completes. If the place carries a lookup
 * reference, its coordinates are fetched asynchronously and written into it before it is passed
 * on; otherwise it is passed on as it is.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.places.model.GeoPoint;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.RecyclerAdapter;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.service.PlaceLookupTask;
import com.calvalio.CTPM.ui.RippleView;

public class CommuteAddressCellViewHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.address_label) protected TextView addressLabel;
    @BindView(R.id.area_label) protected TextView areaLabel;

    private Placemark placemark;
    private String addressType;
    private TransitActivity activity;

    public CommuteAddressCellViewHolder(View itemView) {
        super(itemView);
        // Fills addressLabel and areaLabel from the row layout; this must happen before bindData
        // writes to them.
        ButterKnife.bind(this, itemView);

        setupRippleListener();
    }

    /**
     * Called each time the holder is reused for a row, replacing the previous row's fields, so the
     * ripple listener always acts on the most recently bound place; a null name or address leaves
     * that label untouched.
     */
    public void bindData(Placemark placemark, String addressType, TransitActivity activity) {
        this.placemark = placemark;
        this.addressType = addressType;
        this.activity = activity;

        if (placemark != null) {
            if (placemark.getName() != null) {
                addressLabel.setText(placemark.getName());
            }
            if (placemark.getAddress() != null) {
                areaLabel.setText(placemark.getAddress());
            }
        }
    }

    private void setupRippleListener() {
        ((RippleView) itemView).setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                if (placemark != null) {
                    // With a reference, PlaceLookupTask resolves the location in the background; a
                    // null result drops the tap, so nothing is passed back.
                    if (placemark.getGoogleReference() != null) {
                        new PlaceLookupTask(activity.getApplicationContext(), placemark.getGoogleReference(), new PlaceLookupTask.Callback() {
                            @Override
                            public void onResult(GeoPoint mapLocation) {
                                if (mapLocation != null) {
                                    showCommuteConfig(mapLocation);
                                }
                            }
                        }).execute();
                    } else {
                        // Without a reference the place is handed back with whatever location it
                        // already holds.
                        showCommuteConfig(null);
                    }
                }
            }
        });
    }

    /**
     * Replaces the arguments of an already added commute config fragment, then backs out of the
     * current screen so that fragment shows again with the new place; if no fragment has that tag,
     * nothing happens.
     */
    private void showCommuteConfig(GeoPoint mapLocation) {
        if (mapLocation != null) {
            RecyclerAdapter.updatePlacemarkLocation(placemark, mapLocation);
        }

        Bundle bundle = new Bundle();
        bundle.putString("type", addressType);
        // Stored as Serializable, so Placemark must be serializable for the receiving fragment to
        // read it.
        bundle.putSerializable("placemark", placemark);

        // The tag is the layout resource id turned into a string; it must match the tag used when
        // that fragment was added.
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(String.valueOf(R.layout.screen_commute_config));
        if (fragment != null) {
            fragment.setArguments(bundle);
            TransitActivity.hideKeyboard(itemView);
            activity.onBackPressed();
        }
    }
}
