package com.calvalio.CTPM.ui.pbsc;

import android.app.Activity;
import android.content.Context;

import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.dialog.checkout.FlowNavigator;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.eightd.EightDAddress;
import com.calvalio.CTPM.model.pbsc.PBSCFeeSum;
import com.calvalio.CTPM.model.pbsc.PBSCGiftCode;
import com.calvalio.CTPM.model.pbsc.PBSCSignup;

/**
 * State shared by the steps of a pass purchase flow: the flow dialog fills it as the flow opens,
 * and each step view reads what earlier steps chose and records its own answer. The station, the
 * layer and the navigator are each reached under several names, after the step that reads them.
 */
public class PbscViewData {
    /**
     * Every getter returns null until the matching setter has been called.
     */
    private Activity activity;
    private MapLayer mapLayer;
    private MapLayerPlacemark placemark;
    private FlowNavigator navigator;
    private PBSCSignup signup;
    private PBSCFeeSum feeSum;
    private PBSCGiftCode giftCode;
    private EightDAddress billingAddress;
    private EightDAddress shippingAddress;
    /**
     * Address entered with the card, sent with the payment details.
     */
    private EightDAddress paymentAddress;
    private String securityCode;
    private String paymentValue;

    public PbscViewData() {
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * The activity the flow runs in.
     */
    public Context getContext() {
        return activity;
    }

    /**
     * The same layer backs getLayer() and getService().
     */
    public void setMapLayer(MapLayer mapLayer) {
        this.mapLayer = mapLayer;
    }

    public MapLayer getLayer() {
        return mapLayer;
    }

    /**
     * The sharing service the pass is bought for, which is the flow's layer.
     */
    public MapLayer getService() {
        return mapLayer;
    }

    /**
     * One placemark backs getPlacemark(), getStation(), getUnlockStation() and getOwner(), so
     * setting it changes all four.
     */
    public void setPlacemark(MapLayerPlacemark placemark) {
        this.placemark = placemark;
    }

    public MapLayerPlacemark getPlacemark() {
        return placemark;
    }

    /**
     * The station the flow was opened from.
     */
    public MapLayerPlacemark getStation() {
        return placemark;
    }

    /**
     * The station whose bikes the unlock codes are for, the one the flow was opened from.
     */
    public MapLayerPlacemark getUnlockStation() {
        return placemark;
    }

    /**
     * The placemark the flow belongs to.
     */
    public MapLayerPlacemark getOwner() {
        return placemark;
    }

    public void setNavigator(FlowNavigator navigator) {
        this.navigator = navigator;
    }

    public FlowNavigator getNavigator() {
        return navigator;
    }

    /**
     * The navigator as the flow dialog it is; null when the navigator is not a dialog.
     */
    public FlowDialog getFlowDialog() {
        return navigator instanceof FlowDialog ? (FlowDialog) navigator : null;
    }

    /**
     * Another name for getFlowDialog(), with the same null when the navigator is not a dialog.
     */
    public FlowDialog getDialog() {
        return getFlowDialog();
    }

    /**
     * getSignup() and getSignupForm() return this same object.
     */
    public void setSignup(PBSCSignup signup) {
        this.signup = signup;
    }

    public PBSCSignup getSignup() {
        return signup;
    }

    /**
     * The sign-up form, which is the sign-up being filled in.
     */
    public PBSCSignup getSignupForm() {
        return signup;
    }

    public PBSCFeeSum getFeeSum() {
        return feeSum;
    }

    public void setFeeSum(PBSCFeeSum feeSum) {
        this.feeSum = feeSum;
    }

    public PBSCGiftCode getGiftCode() {
        return giftCode;
    }

    public void setGiftCode(PBSCGiftCode giftCode) {
        this.giftCode = giftCode;
    }

    /**
     * The code typed in the gift code step, or an empty string when there is none.
     */
    public String getPromoCode() {
        // A missing gift code and a missing redemption number both give the empty string, never
        // null.
        if (giftCode == null || giftCode.getRedemptionNo() == null) {
            return "";
        }
        return giftCode.getRedemptionNo();
    }

    public EightDAddress getBillingAddress() {
        return billingAddress;
    }

    public void setBillingAddress(EightDAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    public EightDAddress getShippingAddress() {
        return shippingAddress;
    }

    public void setShippingAddress(EightDAddress shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    /**
     * Records the address entered with the card.
     */
    public void setAddress(EightDAddress address) {
        // Fills only the payment address; the billing and shipping addresses are set on their own.
        this.paymentAddress = address;
    }

    /**
     * The address entered with the card.
     */
    public EightDAddress getPaymentDetails() {
        return paymentAddress;
    }

    public void setSecurityCode(String securityCode) {
        this.securityCode = securityCode;
    }

    /**
     * The card security code typed in the CVV step; null when that step was not taken.
     */
    public String getSecurityCode() {
        return securityCode;
    }

    public void setPaymentValue(String paymentValue) {
        this.paymentValue = paymentValue;
    }
}
