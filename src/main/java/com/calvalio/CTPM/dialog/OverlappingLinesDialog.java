/*
 * Shows a list of routes passed in the arguments and lets the user pick one or back out. Tapping a
 * row binds to RidingModeService and hands it that row's route, then unbinds. The "not sure"
 * control cancels the dialog, and onCancel passes the cancel on to the listener set by the caller.
 * Arguments carry a boolean "crowdsource" and a serializable NearbyRoute array "routes"; with no
 * arguments the dialog dismisses itself.
 */
package com.calvalio.CTPM.dialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.SimpleRoutesAdapter;
import com.calvalio.CTPM.adapter.cells.ClickableCell;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.service.RidingModeService;

public class OverlappingLinesDialog extends BaseLayoutDialog {
    @BindView(R.id.image)
    View image;
    @BindView(R.id.subtitle)
    TextView subtitle;
    @BindView(R.id.recycler_view)
    RecyclerView recyclerView;

    /**
     * Set either directly or through setCancelListener; left null, cancelling only closes the
     * dialog.
     */
    public DialogInterface.OnCancelListener cancelListener;

    public void setCancelListener(final DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public OverlappingLinesDialog() {
        super(R.layout.dialog_overlapping_lines);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = super.getArguments();

        // Each row's click passes the cell's item to startRidingMode.
        ClickableCell cell = new ClickableCell<NearbyRoute>() {
            @Override
            public void onClick(final View v) {
                startRidingMode(getItem());
            }
        };

        if (args != null) {
            // A missing "crowdsource" key reads as false, so the image is hidden and the
            // alternate-route text is shown unless the flag is explicitly true.
            if (!args.getBoolean("crowdsource")) {
                image.setVisibility(View.GONE);
                subtitle.setText(R.string.go_crowdsourced_alternate_route_modal_description);
            }

            // With no routes array the list gets neither layout manager nor adapter and stays
            // empty.
            NearbyRoute[] routes = (NearbyRoute[]) args.getSerializable("routes");
            if (routes != null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
                recyclerView.setAdapter(new SimpleRoutesAdapter(routes, cell));
                recyclerView.setHasFixedSize(true);
            }
        } else {
            // Without arguments there is nothing to show, so the dialog closes right after its
            // view is created.
            super.dismiss();
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);

        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @OnClick(R.id.not_sure)
    protected void onNotSureClicked() {
        // cancel() leads to onCancel above, which forwards to cancelListener.
        getDialog().cancel();
    }

    private void startRidingMode(final NearbyRoute route) {
        Intent intent = new Intent(getContext(), RidingModeService.class);
        // The binding is made on the application context so it does not depend on the dialog
        // staying attached until the service connects.
        final Context context = super.getContext().getApplicationContext();
        // BIND_AUTO_CREATE creates the service if it is not running; the binding lasts only until
        // the route has been confirmed.
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(final ComponentName name, final IBinder service) {
                ((RidingModeService.RideBinder) service).confirmRoute(route);
                // The dialog may have lost its context by the time the service connects, so the
                // application context that made the binding unbinds it.
                context.unbindService(this);
            }

            @Override
            public void onServiceDisconnected(final ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }
}
