/*
 * Shows a dialog for saving the placemark passed in the "placemark" argument as a favorite: the
 * user picks a favorite type from a grid of icons and may type a name. Tapping an icon goes
 * through the View click handler, which highlights that icon and refreshes the name hint; the hint
 * becomes the name when the field is left empty. The positive button writes the type and name onto
 * the placemark and passes it to TransitLib, and the neutral button asks TransitLib to remove it
 * by id. Every button then dismisses, and dismissal reports the placemark to stats and to the
 * listener.
 */
package com.calvalio.CTPM.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.Placemark.FavoriteType;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.StatsTracker;

public class SaveLocationDialog extends BaseLayoutDialog implements DialogInterface.OnClickListener, View.OnClickListener {

    /**
     * Called from onDismiss after every dismissal, whether the placemark was saved, removed or
     * left unchanged.
     */
    public interface SaveListener {
        void onLocationSaved(DialogInterface dialog, Placemark placemark);
    }

    @BindView(R.id.location_name)
    protected EditText name;
    /**
     * Edited in place on save, so the listener receives this same object carrying the new favorite
     * fields.
     */
    private Placemark placemark;
    /**
     * Highlighted icon; its tag holds the FavoriteType that save and updateHint read, so the grid
     * must be built before either runs.
     */
    private ImageView selectedIconView;
    private SaveListener listener;

    public void setListener(SaveListener listener) {
        this.listener = listener;
    }

    public SaveLocationDialog() {
        super(R.layout.dialog_save_location);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null && args.containsKey("placemark")) {
            placemark = (Placemark) args.getSerializable("placemark");
        }
        AlertDialog.Builder builder = super.createBuilder(savedInstanceState)
                .setPositiveButton(R.string.save, this)
                .setNegativeButton(R.string.cancel, this);

        if (placemark != null) {
            builder.setTitle(placemark.getAddress());
            // Only placemarks whose id is not -1 get the neutral remove button; onStart applies
            // the same check before coloring that button.
            if (placemark.getId() != -1) {
                if (placemark.getFavoriteType() == Placemark.FavoriteType.NONE) {
                    builder.setNeutralButton(R.string.favorite_remove, this);
                } else {
                    builder.setNeutralButton(R.string.favorite_remove, this);
                }
            }
        }

        return builder.create();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout iconContainer = ButterKnife.findById(view, R.id.location_icons);

        LinearLayout row = null;
        // A width of 0 with weight 1 lets every spacer take an equal share of the row's leftover
        // width, which spreads the icons across the row.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 1);
        params.weight = 1;

        int margin = (int) DimensionUtils.dpToPx(5, view.getResources());
        // Location type codes are used as FavoriteType ordinals; codes at or below 0 or past the
        // end of the enum are skipped, and so is NONE.
        int[] locationTypes = TransitLib.getInstance(view.getContext()).getLocationTypes();
        FavoriteType[] types = FavoriteType.values();
        for (int i : locationTypes) {
            if (i <= 0 || i >= types.length)
                continue;
            FavoriteType type = types[i];
            if (type == FavoriteType.NONE)
                continue;

            // At most 9 children (icons and spacers) per row
            if (row == null || row.getChildCount() == 9) {
                row = new LinearLayout(view.getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, margin, 0, 0);

                iconContainer.addView(row);
            }
            ImageView icon = new ImageView(view.getContext());
            icon.setImageResource(type.getIconId());
            icon.setContentDescription(view.getContext().getString(type.getName()));
            icon.setPadding(margin, margin, margin, margin);

            icon.setOnClickListener(this);
            icon.setTag(type);
            row.addView(icon);
            // A spacer follows each icon unless the row has just reached 9 children, so a full row
            // holds 5 icons and 4 spacers: the fifth icon makes the count 9, 9 % 9 == 0, no spacer
            // is added, and the next icon starts a new row.
            if (row.getChildCount() % 9 != 0) {
                row.addView(new View(view.getContext()), params);
            }

            // The first icon added is selected so that a selection exists, and an icon matching
            // the placemark's current favorite type replaces it when the loop reaches it.
            if (selectedIconView == null || placemark.getFavoriteType() == type) {
                onClick(icon);
            }
        }

        // Without a saved favorite name the hint is derived from the type; otherwise the saved
        // name fills the field and the placemark's plain name becomes the hint.
        if (NumberFormatUtils.isEmpty(placemark.getFavoriteName())) {
            updateHint();
        } else {
            name.setText(placemark.getFavoriteName());
            name.setHint(placemark.getName());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() instanceof android.support.v7.app.AlertDialog) {
            android.support.v7.app.AlertDialog alertDialog = (android.support.v7.app.AlertDialog) getDialog();
            int color = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.secondary_text_color);
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(color);
            // The neutral button removes the placemark, so it gets the error color.
            if (placemark != null && placemark.getId() != -1) {
                int destructiveColor = android.support.v4.content.ContextCompat.getColor(getContext(), R.color.error);
                alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(destructiveColor);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only saves with a real favorite type are tracked; the enum ordinal maps back to the same
        // location type code that was used to build the icons.
        if (placemark.getFavoriteType() != FavoriteType.NONE) {
            String locationType = TransitLib.getInstance(getContext()).getLocationTypeName(placemark.getFavoriteType().ordinal());
            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_search, R.string.stats_save_location, locationType);
        }
        if (listener != null)
            listener.onLocationSaved(dialog, placemark);
    }

    @Override
    public void onClick(View v) {
        // Clears the previous highlight so that only one icon looks selected.
        if (selectedIconView != null) {
            selectedIconView.setBackgroundResource(0);
            selectedIconView.setColorFilter(null);
        }
        ImageView icon = (ImageView) v;
        icon.setBackgroundResource(R.drawable.rounded_button);
        icon.setColorFilter(Color.WHITE);
        selectedIconView = icon;

        updateHint();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            FavoriteType type = (FavoriteType) selectedIconView.getTag();
            placemark.setFavoriteType(type);

            // An empty field falls back to the hint, so the stored name is whatever hint was
            // shown, such as the home string for HOME.
            if (!NumberFormatUtils.isEmpty(name.getText())) {
                placemark.setFavoriteName(name.getText().toString());
            } else {
                placemark.setFavoriteName(name.getHint().toString());
            }
            placemark.setLocationType(Placemark.LocationType.FAVORITE);
            TransitLib.getInstance(getContext()).selectPlacemark(placemark);
        } else if (which == Dialog.BUTTON_NEUTRAL) {
            TransitLib.getInstance(getContext()).removePlacemark(placemark.getId());
        }
        // Dismissing here triggers onDismiss, which notifies the listener for every button, cancel
        // included.
        super.dismiss();
    }

    private void updateHint() {
        // The hint only shows while the field is empty, so typed text leaves it unchanged.
        if (NumberFormatUtils.isEmpty(name.getText())) {
            FavoriteType type = (FavoriteType) selectedIconView.getTag();
            if (type == Placemark.FavoriteType.HOME) {
                this.name.setHint(R.string.home);
            } else if (type == FavoriteType.WORK) {
                this.name.setHint(R.string.work);
            } else {
                // The address replaces the name as hint when both start with a digit or the name
                // is the "your location" string; for example, name "12 Main" with address "12 Main
                // St" gives the address.
                String address = placemark.getAddress();
                String name = placemark.getName();
                if (NumberFormatUtils.isEmpty(address)) {
                    this.name.setHint(name);
                } else if ((Character.isDigit(name.charAt(0)) && Character.isDigit(address.charAt(0))) //name and address both start with number
                        || placemark.getName().equals(getString(R.string.your_location))) {
                    this.name.setHint(address);
                } else {
                    this.name.setHint(name);
                }
            }
        }
    }
}
