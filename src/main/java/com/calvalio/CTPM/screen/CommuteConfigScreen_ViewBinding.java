/*
 * Sets every view field of a CommuteConfigScreen from its inflated layout and clears them again on
 * unbind. The base binding runs first, so the optional banner is set before these required views
 * are looked up. Each lookup throws if its id is missing or the view has another class. Unbinding
 * keeps a local reference to the target, lets the base binding drop the banner and its own target
 * reference, then nulls each field here, so the screen holds no views once unbound.
 */
package com.calvalio.CTPM.screen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.RippleView;

/**
 * The type bound lets this binding serve CommuteConfigScreen or any subclass of it, and unbind
 * depends on the protected target field inherited from the base binding.
 */
public class CommuteConfigScreen_ViewBinding<T extends CommuteConfigScreen> extends BaseMapScreen_ViewBinding<T> {
    /**
     * Expects source to be the root of the screen's inflated layout. Every id below must be found
     * inside it, since none of them is optional, unlike the banner handled by the base
     * constructor.
     */
    public CommuteConfigScreen_ViewBinding(T target, View source) {
        super(target, source);

        // findRequiredViewAsType throws with a message naming the field when the id is absent or
        // the view has the wrong class, so a layout that lacks any of these views fails here at
        // bind time, not later as a null field.
        target.revealFrame = Utils.findRequiredViewAsType(source, R.id.reveal_frame, "field 'revealFrame'", FrameLayout.class);
        target.warningText = Utils.findRequiredViewAsType(source, R.id.warning_text, "field 'warningText'", TextView.class);
        target.routesRecycler = Utils.findRequiredViewAsType(source, R.id.routes_recycler, "field 'routesRecycler'", RecyclerView.class);
        target.containerLinear = Utils.findRequiredViewAsType(source, R.id.container_linear, "field 'containerLinear'", LinearLayout.class);
        target.homeAddressLinear = Utils.findRequiredViewAsType(source, R.id.home_address_linear, "field 'homeAddressLinear'", LinearLayout.class);
        target.workAddressLinear = Utils.findRequiredViewAsType(source, R.id.work_address_linear, "field 'workAddressLinear'", LinearLayout.class);
        target.optionsLinear = Utils.findRequiredViewAsType(source, R.id.options_linear, "field 'optionsLinear'", LinearLayout.class);
        target.pinHomeFrame = Utils.findRequiredViewAsType(source, R.id.pin_home_frame, "field 'pinHomeFrame'", FrameLayout.class);
        target.pinWorkFrame = Utils.findRequiredViewAsType(source, R.id.pin_work_frame, "field 'pinWorkFrame'", FrameLayout.class);
        target.homeAddressText = Utils.findRequiredViewAsType(source, R.id.home_address_text, "field 'homeAddressText'", TextView.class);
        target.homeCityText = Utils.findRequiredViewAsType(source, R.id.home_city_text, "field 'homeCityText'", TextView.class);
        target.workAddressText = Utils.findRequiredViewAsType(source, R.id.work_address_text, "field 'workAddressText'", TextView.class);
        target.workCityText = Utils.findRequiredViewAsType(source, R.id.work_city_text, "field 'workCityText'", TextView.class);
        target.titleText = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'titleText'", TextView.class);
        target.homeIconImage = Utils.findRequiredViewAsType(source, R.id.home_icon_image, "field 'homeIconImage'", ImageView.class);
        target.pinHomeTempImage = Utils.findRequiredViewAsType(source, R.id.pin_home_temp_image, "field 'pinHomeTempImage'", ImageView.class);
        target.pinWorkTempImage = Utils.findRequiredViewAsType(source, R.id.pin_work_temp_image, "field 'pinWorkTempImage'", ImageView.class);
        target.workIconImage = Utils.findRequiredViewAsType(source, R.id.work_icon_image, "field 'workIconImage'", ImageView.class);
        target.descriptionText = Utils.findRequiredViewAsType(source, R.id.description_text, "field 'descriptionText'", TextView.class);
        target.dismissButton = Utils.findRequiredViewAsType(source, R.id.dismiss_button, "field 'dismissButton'", TextView.class);
        target.homeRipple = Utils.findRequiredViewAsType(source, R.id.home_ripple, "field 'homeRipple'", RippleView.class);
        target.workRipple = Utils.findRequiredViewAsType(source, R.id.work_ripple, "field 'workRipple'", RippleView.class);
        target.homePenFrame = Utils.findRequiredViewAsType(source, R.id.home_pen_frame, "field 'homePenFrame'", FrameLayout.class);
        target.workPenFrame = Utils.findRequiredViewAsType(source, R.id.work_pen_frame, "field 'workPenFrame'", FrameLayout.class);
        target.homeBubbleFrame = Utils.findRequiredViewAsType(source, R.id.home_bubble_frame, "field 'homeBubbleFrame'", FrameLayout.class);
        target.workBubbleFrame = Utils.findRequiredViewAsType(source, R.id.work_bubble_frame, "field 'workBubbleFrame'", FrameLayout.class);
        target.selectTextFrame = Utils.findRequiredViewAsType(source, R.id.select_text_frame, "field 'selectTextFrame'", FrameLayout.class);
        target.selectTextLinear = Utils.findRequiredViewAsType(source, R.id.select_text_linear, "field 'selectTextLinear'", LinearLayout.class);
        // The field name and the id differ here, so renaming either one means updating this
        // pairing and the layout together.
        target.notifyOfDisruption = Utils.findRequiredViewAsType(source, R.id.notify_disruption, "field 'notifyOfDisruption'", TextView.class);
        target.continueRipple = Utils.findRequiredViewAsType(source, R.id.continue_ripple, "field 'continueRipple'", RippleView.class);
        target.loading = Utils.findRequiredViewAsType(source, R.id.loading, "field 'loading'", ImageView.class);
        target.overmapFrame = Utils.findRequiredViewAsType(source, R.id.overmap_frame, "field 'overmapFrame'", FrameLayout.class);
    }

    /**
     * A second call throws from the base unbind, because the first call has already set target to
     * null.
     */
    @Override
    public void unbind() {
        // The target is read into a local before super.unbind(), because the base method sets
        // this.target to null and the field clears below need the screen reference.
        T target = this.target;
        super.unbind();

        // Every field set in the constructor is nulled here so the screen keeps no views of a
        // destroyed layout, and any field added to the constructor needs a matching line in this
        // list.
        target.revealFrame = null;
        target.warningText = null;
        target.routesRecycler = null;
        target.containerLinear = null;
        target.homeAddressLinear = null;
        target.workAddressLinear = null;
        target.optionsLinear = null;
        target.pinHomeFrame = null;
        target.pinWorkFrame = null;
        target.homeAddressText = null;
        target.homeCityText = null;
        target.workAddressText = null;
        target.workCityText = null;
        target.titleText = null;
        target.homeIconImage = null;
        target.pinHomeTempImage = null;
        target.pinWorkTempImage = null;
        target.workIconImage = null;
        target.descriptionText = null;
        target.dismissButton = null;
        target.homeRipple = null;
        target.workRipple = null;
        target.homePenFrame = null;
        target.workPenFrame = null;
        target.homeBubbleFrame = null;
        target.workBubbleFrame = null;
        target.selectTextFrame = null;
        target.selectTextLinear = null;
        target.notifyOfDisruption = null;
        target.continueRipple = null;
        target.loading = null;
        target.overmapFrame = null;
    }
}
