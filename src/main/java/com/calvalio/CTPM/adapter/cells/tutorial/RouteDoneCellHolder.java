/*
 * A row holding one ripple button; when its ripple completes, it posts a CountEvents.CountReset on
 * the default EventBus for any subscriber. The constructor only binds the view, so initListeners
 * must be called separately before a tap does anything.
 */
package com.calvalio.CTPM.adapter.cells.tutorial;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.CountEvents;
import com.calvalio.CTPM.ui.RippleView;

import org.greenrobot.eventbus.EventBus;

public class RouteDoneCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.done_ripple)
    protected RippleView doneRipple;

    public RouteDoneCellHolder(View cell) {
        super(cell);
        ButterKnife.bind(this, cell);
    }

    public void initListeners() {
        doneRipple.setOnRippleCompleteListener(new RippleView.CompleteListener() {
            @Override
            public void onComplete(RippleView rippleView) {
                EventBus.getDefault().post(new CountEvents.CountReset());
            }
        });
    }
}
