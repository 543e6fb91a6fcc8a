package com.calvalio.CTPM.adapter.cells.tutorial;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.ViewUtils;

/**
 * Section title row whose style depends on whether it is the first title of the list.
 */
public class RouteTitleCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.title_text)
    protected TextView titleText;

    public RouteTitleCellHolder(View cell) {
        super(cell);
        ButterKnife.bind(this, cell);
    }

    public void bindTitle(String title, boolean firstTitle) {
        int backgroundColor = ContextCompat.getColor(itemView.getContext(), R.color.commute_config_background);
        // Later titles get 20 dp of top padding on a flat background; the first title gets no
        // padding and a gradient from a fixed colour to that same background colour.
        if (!firstTitle) {
            int padding = DimensionUtils.dpToPxInt(20, itemView.getContext());
            titleText.setPadding(0, padding, 0, 0);
            itemView.setBackgroundColor(backgroundColor);
        } else {
            titleText.setPadding(0, 0, 0, 0);
            ViewUtils.setGradientBackground(itemView, 0x102439, backgroundColor);
        }

        titleText.setText(title);
    }
}
