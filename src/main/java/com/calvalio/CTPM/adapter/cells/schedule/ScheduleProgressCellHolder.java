/*
 * Shows a loading row. It sets the row background and starts a progress animation in the image
 * view. The drawable is created and tinted on the first bind and then reused and restarted on
 * later binds.
 */
package com.calvalio.CTPM.adapter.cells.schedule;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.ui.drawables.ProgressDrawable;

public class ScheduleProgressCellHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.loading_image)
    ImageView loadingImage;

    public ScheduleProgressCellHolder(View v) {
        super(v);
        ButterKnife.bind(this, v);
    }

    public void bind(int mainColor, int accentColor) {
        itemView.setBackgroundColor(mainColor);
        // The cast assumes that any drawable already in the image is the ProgressDrawable placed
        // there by an earlier bind.
        ProgressDrawable drawable = (ProgressDrawable) loadingImage.getDrawable();

        if (drawable == null) {
            final float width = loadingImage.getResources().getDimension(R.dimen.min_progress_width);
            drawable = new ProgressDrawable(Color.BLACK, width);
            loadingImage.setImageDrawable(drawable);
            // The accent tint is applied only when the drawable is created. Later binds with
            // another accentColor keep the first tint.
            loadingImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_ATOP);
        }

        // Started on every bind, including binds that reuse the existing drawable.
        drawable.start();
        loadingImage.setVisibility(View.VISIBLE);
    }
}
