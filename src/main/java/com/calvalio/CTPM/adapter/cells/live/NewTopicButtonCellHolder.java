/*
 * A tappable list row that acts as a button. Its label is tinted with the service's path color and
 * upper-cased once, in the constructor. Tapping the row posts a TopicCleared event on the default
 * EventBus. The holder keeps no per-item state, so its recycle method has nothing to reset.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.TopicEvents;
import com.calvalio.CTPM.model.cpp.NearbyService;

import org.greenrobot.eventbus.EventBus;

public class NewTopicButtonCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.text) TextView buttonText;

    public NewTopicButtonCellHolder(View itemView, NearbyService nearbyService) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        int color = nearbyService.getPathColor();
        buttonText.setTextColor(color);
        buttonText.setText(buttonText.getText().toString().toUpperCase());
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new TopicEvents.TopicCleared());
            }
        });
    }

    public void recycle() {
    }

}
