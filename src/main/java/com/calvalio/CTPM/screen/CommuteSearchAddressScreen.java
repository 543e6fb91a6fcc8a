/*
 * Lets the user type and pick a home or work address for the commute setup, with matches listed
 * below the text field. The fragment arguments choose home or work and may carry a Placemark whose
 * address pre-fills the field. The screen then builds an AddressAdapter with an AddressFilter over
 * it, attaches the adapter to the list and runs an initial empty filter. Each edit longer than two
 * characters dims the list, shows a spinner and filters again near the last known location, and
 * the adapter's onLoadingDone callback turns the spinner off. toggleKeyboard is called on the
 * field when the view is created and again on pause.
 */
package com.calvalio.CTPM.screen;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import butterknife.BindView;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.adapter.AddressAdapter;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.ui.RippleView;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;
import com.calvalio.CTPM.util.AddressFilter;
import com.calvalio.CTPM.util.AnimationUtils2;

public class CommuteSearchAddressScreen extends BaseMapScreen implements AddressAdapter.SelectionListener {
    /**
     * Read from the arguments; it picks the icon and hint and is passed on to the adapter, staying
     * null when there are no arguments.
     */
    private String type;
    private AddressAdapter adapter;
    /**
     * Public so code outside the screen can reach it; it is created in onViewCreated and is null
     * before that.
     */
    public AddressFilter placeFilter;
    @BindView(R.id.address_recycler) protected RecyclerView recyclerView;
    @BindView(R.id.address_text) protected EditText addressText;
    @BindView(R.id.back_ripple) protected RippleView backRipple;
    @BindView(R.id.clear_ripple) protected RippleView clearRipple;
    @BindView(R.id.type_image) protected ImageView typeImage;
    @BindView(R.id.loading) protected ImageView loading;

    public CommuteSearchAddressScreen() {
        super(R.layout.screen_commute_search_address);
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Resize mode shrinks the window above the keyboard, so the results list stays visible
        // while typing.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        if (getArguments() != null) {
            type = getArguments().getString("type");

            // SRC_ATOP paints the field's background drawable white while keeping its shape.
            addressText.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            // Any type other than exactly "home", including null, gets the work icon and hint.
            boolean isHome = "home".equals(type);
            if (isHome) {
                typeImage.setImageResource(R.drawable.onboarding_set_home);
                typeImage.setColorFilter(Color.WHITE);
                addressText.setHint(R.string.enter_home_address);
            } else {
                typeImage.setImageResource(R.drawable.onboarding_set_work);
                typeImage.setColorFilter(Color.WHITE);
                addressText.setHint(R.string.enter_work_address);
            }

            // The check and the read both treat the value as a Serializable
            // Placemark.
            if (getArguments().getSerializable("placemark") != null) {
                Placemark placemark = (Placemark) super.getArguments().getSerializable("placemark");
                addressText.setText(placemark.getAddress());
            }
        }

        // Runs even without arguments, in which case the adapter receives a null type.
        adapter = new AddressAdapter(type, (TransitActivity) getActivity());
        // The filter is given this adapter, so the adapter has to be built first.
        placeFilter = new AddressFilter(getContext(), adapter, false, true);
        // Registers this screen so the adapter can call onLoadingDone on it.
        adapter.setSelectionListener(this);

        // The adapter is attached only when the list has none yet; a list that already holds one
        // keeps it, and the new adapter is not shown.
        if (recyclerView.getAdapter() == null) {
            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(llm);
            recyclerView.setAdapter(adapter);
        }

        // A pre-filled address is searched at once, because setText above ran before
        // setupListeners added the text watcher and so started no search.
        if (addressText.getText().length() > 0) {
            filterAddresses(addressText.getText());
        }

        setupListeners();

        // The user's location placemark is handed to the filter before the first, empty query is
        // run.
        placeFilter.setLocation(((TransitActivity) getActivity()).getUserLocation());
        placeFilter.filter("");

        ((TransitActivity) getActivity()).toggleKeyboard(addressText);
    }

    /**
     * Centers the search on the last known device location when there is one; with no fix the
     * filter keeps whatever search location it had. It also reveals the clear button if hidden,
     * which covers pre-filled text for which no text change has fired.
     */
    private void filterAddresses(Editable editable) {
        if (getLastLocation() != null) {
            LatLng targetLocation = new LatLng(getLastLocation().getLatitude(), getLastLocation().getLongitude());
            placeFilter.setSearchLocation(targetLocation);
        }
        placeFilter.filter(editable);

        if (clearRipple.getVisibility() != View.VISIBLE) {
            showClearButton();
        }
    }

    @Override public void onPause() {
        super.onPause();
        ((TransitActivity) getActivity()).toggleKeyboard(addressText);
    }

    private void setupListeners() {
        backRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override public void onComplete(RippleView rippleView) {
                getActivity().onBackPressed();
            }
        });

        clearRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override public void onComplete(RippleView rippleView) {
                // Emptying the text fires the watcher, which hides the clear button. The explicit
                // empty filter is needed because the watcher only searches when there are more
                // than two characters.
                addressText.setText("");
                placeFilter.filter("");
            }
        });

        RecyclerView.OnScrollListener topScrollListener = new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Scrolling the results while the field has focus moves focus to the list and
                // hides the keyboard.
                if (addressText.isFocused()) {
                    recyclerView.requestFocus();
                    TransitActivity.hideKeyboard(getView());
                }

                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        };
        recyclerView.addOnScrollListener(topScrollListener);

        addressText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override public void onTextChanged(CharSequence inputText, int i, int i1, int i2) {
            }

            @Override public void afterTextChanged(Editable editable) {
                // Queries of one or two characters do not search: typing "ab" only shows the clear
                // button, while "abc" turns loading on and filters.
                if (editable.length() > 2) {
                    setLoading(true);
                    filterAddresses(editable);
                }

                // The clear button follows whether the field is empty, checked on every change, so
                // deleting the last character fades it out to GONE.
                if (editable.length() > 0) {
                    if (clearRipple.getVisibility() == View.GONE) {
                        showClearButton();
                    }
                } else {
                    if (clearRipple.getVisibility() == View.VISIBLE) {
                        hideClearButton();
                    }
                }
            }
        });
    }

    private void showClearButton() {
        AnimationUtils2.fadeIn(clearRipple, 250);
    }

    private void hideClearButton() {
        AnimationUtils2.fadeOutToVisibility(clearRipple, 250, View.GONE);
    }

    /**
     * Loading dims the list to half opacity and runs a ProgressDrawable in the loading view,
     * creating it on first use and reusing it afterwards; below Ice Cream Sandwich only the view's
     * visibility changes.
     */
    private void setLoading(boolean show) {
        if (show) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                recyclerView.setAlpha(0.5f);

                // The cast requires the loading view to hold either nothing or a ProgressDrawable,
                // and it is null only until the first call installs one.
                ProgressDrawable progress = (ProgressDrawable) loading.getDrawable();
                if (progress == null) {
                    float progressWidth = getContext().getResources().getDimension(R.dimen.progress_width);
                    progress = new ProgressDrawable(Color.WHITE, progressWidth);
                    loading.setImageDrawable(progress);
                }
                if (!progress.isRunning()) {
                    progress.start();
                }
                loading.setVisibility(View.VISIBLE);
                recyclerView.setAlpha(0.5f);
            } else {
                loading.setVisibility(View.VISIBLE);
            }
        } else {
            // Hiding also stops the drawable, so a hidden spinner does not keep animating.
            loading.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                recyclerView.setAlpha(1f);
                ProgressDrawable progress = (ProgressDrawable) loading.getDrawable();
                if (progress != null) {
                    progress.stop();
                }
            }
        }
    }

    /**
     * Called by the adapter through SelectionListener, ending the loading state turned on in
     * afterTextChanged.
     */
    @Override public void onLoadingDone() {
        setLoading(false);
    }
}
