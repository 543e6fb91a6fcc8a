/*
 * Holds a list row whose only bound view is a title TextView, and setTitle writes the given text
 * into it.
 */
package com.calvalio.CTPM.adapter.cells.live;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;

public class TopicTitleCellHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.title)
    TextView title;

    public TopicTitleCellHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
