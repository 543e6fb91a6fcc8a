/*
 * Collects a shipping or billing address as one step of a checkout flow that is driven by the
 * navigator in the shared view data. setViewData must run first, because it creates the address
 * form model that setShippingMode, the switch listener and both buttons use. submit fills in the
 * title and loads the country list in the background. The buttons record the user's choice and ask
 * the navigator to submit. refresh then either validates the shipping address or, in billing mode,
 * signs up with both addresses, and reports the outcome through finishStep.
 */
package com.calvalio.CTPM.ui.eightd;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.dialog.checkout.FlowDialog;
import com.calvalio.CTPM.model.eightd.ApiErrors;
import com.calvalio.CTPM.model.eightd.EightDAddress;
import com.calvalio.CTPM.model.eightd.EightDCountry;
import com.calvalio.CTPM.model.eightd.Plan;
import com.calvalio.CTPM.ui.pbsc.PbscViewData;
import com.calvalio.CTPM.ui.pbsc.ViewDataLayout;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;

import java.util.List;

public class AddressView extends ViewDataLayout implements CompoundButton.OnCheckedChangeListener, FlowDialog.Submittable, FlowDialog.Refreshable {

    /**
     * True when the form edits the shipping address and false for billing; it picks the title, the
     * stored address slot and the server call made in refresh.
     */
    private boolean shipping;
    /**
     * Set by the next button and cleared by the no-thanks button; refresh uses it to decide
     * whether there is anything to send.
     */
    private boolean confirmed;
    @BindView(R.id.shipping_title)
    protected TextView title;
    @BindView(R.id.copy_shipping)
    protected SwitchCompat copyAddress;
    @BindView(R.id.next_button)
    protected TextView nextButton;
    @BindView(R.id.no_thanks_button)
    protected TextView noThanksButton;
    /**
     * Form model for this view; null until setViewData runs.
     */
    private EightDAddress address;

    public AddressView(Context context) {
        super(context);
        init();
    }

    public AddressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public AddressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AddressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        super.setOrientation(VERTICAL);
        inflate(super.getContext(), R.layout.eightd_shipping, this);
        ButterKnife.bind(this);
        copyAddress.setOnCheckedChangeListener(this);
    }

    /**
     * Must follow setViewData, since it writes the type into the address created there. Shipping
     * mode offers the no-thanks button, while billing mode offers the copy-from-shipping switch
     * instead.
     */
    public void setShippingMode(boolean shippingMode, String addressType) {
        this.shipping = shippingMode;
        address.setType(addressType);

        if (shippingMode) {
            noThanksButton.setVisibility(VISIBLE);
            copyAddress.setVisibility(GONE);
        } else {
            noThanksButton.setVisibility(GONE);
            copyAddress.setVisibility(VISIBLE);
        }
    }

    @Override
    public void setViewData(PbscViewData viewData) {
        super.setViewData(viewData);

        applyBackgroundTint(nextButton, viewData.getLayer().getColor());

        MapIconRenderer.tintBackground(noThanksButton, R.color.pbsc_gray);
        String serviceName = viewData.getLayer().getName();
        // A fresh address model replaces the earlier one each time view data is set, so values
        // entered before a second call are dropped.
        address = new EightDAddress(this, viewData.getLayer().getColor());
        noThanksButton.setText(super.getContext().getString(R.string.i_dont_want_key_fob, serviceName));
    }

    @Override
    public void submit() {
        // Without a stored shipping address there is nothing to copy, so the switch is hidden.
        if (viewData.getShippingAddress() == null) {
            copyAddress.setVisibility(GONE);
        }
        String serviceName = viewData.getLayer().getName();
        if (shipping) {
            title.setText(super.getContext().getString(R.string.shipping_address_description, serviceName, serviceName));
        } else {
            title.setText(R.string.billing_address);
        }

        // When the plan requires shipping the user cannot decline, so the no-thanks button is
        // hidden even in shipping mode.
        if (((Plan) viewData.getSignup().getPlan()).isRequireShipping()) {
            noThanksButton.setVisibility(GONE);
        }

        // Captured as a final local so the background task can still use it after submit returns.
        final Context context = super.getContext();

        // Load the form's country list in the background
        new AsyncTask<Void, Void, List<EightDCountry>>() {
            @Override
            protected List<EightDCountry> doInBackground(Void... voids) {
                return loadAddresses(voids);
            }

            @Override
            protected void onPostExecute(List<EightDCountry> countries) {
                onAddressesLoaded(countries);
            }

            // Runs off the main thread from doInBackground, and passes the shipping flag along
            // with the layer to the country fetch.
            protected List<EightDCountry> loadAddresses(Void... params) {
                return EightDSource.fetchCountryList(context, viewData.getLayer(), shipping);
            }

            // Runs on the main thread. A null list leaves the form's countries unchanged and is
            // reported to the navigator as a failed step.
            protected void onAddressesLoaded(List<EightDCountry> countries) {
                if (countries != null) {
                    address.setCountries(countries);
                }
                viewData.getNavigator().pushStep(AddressView.this, countries != null);
            }
        }.execute();
        // This push happens right away with success, before the country list arrives.
        viewData.getNavigator().pushStep(this, true);
    }

    @OnClick(R.id.next_button)
    public void onNextClick() {
        if (shipping) {
            // In shipping mode this same address object becomes the stored shipping address, which
            // refresh sends and which the billing form's copy switch later reads.
            viewData.setShippingAddress(address);
        } else {
            viewData.setBillingAddress(address);
        }
        confirmed = true;
        viewData.getNavigator().submitStep();
    }

    @OnClick(R.id.no_thanks_button)
    public void onNoThanksClick() {
        // Declining leaves confirmed false, so refresh finishes the step without any server call.
        confirmed = false;
        viewData.getNavigator().submitStep();
    }

    @Override
    public void refresh() {
        // Only a confirmed address that passes local validation is sent. Otherwise the step
        // finishes with success when the user declined, and with failure when a confirmed address
        // was invalid.
        if (confirmed && address.validate()) {
            final Context context = super.getContext();
            // Send the entered address; a returned error is shown in the title
            new AsyncTask<Void, Void, ApiErrors>() {
                @Override
                protected ApiErrors doInBackground(Void... voids) {
                    return validateInBackground(voids);
                }

                @Override
                protected void onPostExecute(ApiErrors errors) {
                    onValidated(errors);
                }

                // Shipping mode only validates the stored shipping address. Billing mode performs
                // the sign-up with the signup data and both stored addresses.
                protected ApiErrors validateInBackground(Void... params) {
                    return shipping ?
                            EightDSource.validateAddress(context, viewData.getLayer(), viewData.getSignup(), viewData.getShippingAddress()) :
                            EightDSource.signUp(context, viewData.getLayer(), viewData.getSignup(), viewData.getShippingAddress(), viewData.getBillingAddress());
                }

                // A non-null result means the server rejected the data, so its message replaces
                // the title in the error color. On success the normal title and text color are
                // restored and the entry is recorded for stats.
                protected void onValidated(ApiErrors errors) {
                    if (errors != null) {
                        title.setText(errors.getMessage(context, viewData.getLayer()));
                        title.setTextColor(ContextCompat.getColor(context, R.color.error));
                    } else {
                        if (shipping) {
                            String serviceName = viewData.getLayer().getName();
                            title.setText(context.getString(R.string.shipping_address_description, serviceName, serviceName));
                        } else {
                            title.setText(R.string.billing_address);
                        }
                        title.setTextColor(ContextCompat.getColor(context, R.color.main_text_color));
                        int eventMessage = shipping ? R.string.stats_service_enter_shipping_address : R.string.stats_service_enter_billing_address;
                        StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, eventMessage, viewData.getLayer());
                    }
                    // Success is reported only when no errors came back.
                    viewData.getNavigator().finishStep(AddressView.this, errors == null);
                }
            }.execute();
        } else {
            viewData.getNavigator().finishStep(this, !confirmed);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        // Toggling either way starts from an empty form. Switching on copies the stored shipping
        // address and locks the fields; switching off unlocks them for manual entry.
        address.clear();
        if (checked) {
            address.copyFrom(viewData.getShippingAddress());
            address.disableFields();
        } else {
            address.enableFields();
        }
    }
}
