/*
 * Turns a list of code strings into pager pages. Each page is a text view with side padding based
 * on the pager's width and a colour that marks the selected position. getView tags each page with
 * its position, and isItemView and getPositionOf compare that tag with a code's index to match a
 * page to its item. setCodes and setSelectedPosition only store values; pages show them the next
 * time getView runs.
 */
package com.calvalio.CTPM.adapter.pbsc;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.WeightedListAdapter;
import com.calvalio.CTPM.ui.pbsc.UnlockCodesPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the pager that shows the codes to unlock a bike.
 * Each page view is tagged with its position.
 */
public class UnlockCodesAdapter extends WeightedListAdapter {

    private final Context context;
    private final UnlockCodesPager pager;
    /**
     * Starts empty so getCount returns 0 before setCodes. setCodes keeps the caller's list itself
     * rather than a copy.
     */
    private List<String> codes = new ArrayList<>();
    /**
     * Starts at 0, so the first code is highlighted until another position is set.
     */
    private Integer selectedPosition = 0;

    public UnlockCodesAdapter(Context context, UnlockCodesPager pager) {
        this.context = context;
        this.pager = pager;
    }

    public void setCodes(List<String> codes) {
        this.codes = codes;
    }


    public void setSelectedPosition(Integer selectedPosition) {
        this.selectedPosition = selectedPosition;
    }


    @Override
    public int getPositionOf(Object object) {
        // Anything that is not a String maps to -1. With duplicate codes, indexOf returns the
        // first match, so a later copy resolves to the earlier position.
        return object instanceof String ? codes.indexOf(object) : -1;
    }

    @Override
    public boolean isItemView(View view, Object object) {
        // Relies on the tag being the position set in getView; toString and parseInt turn it back
        // into an int. Example: a page tagged 2 matches the code at index 2.
        return (Integer.parseInt(view.getTag().toString()) == getPositionOf(object));
    }

    @Override
    public int getCount() {
        return codes.size();
    }

    @Override
    public Object getItem(int position) {
        return codes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        String code = codes.get(position);

        // A reused view still gets a fresh ViewHolder because its tag was overwritten with the
        // position at the end of getView, so the old holder can't be read back.
        if (convertView != null) {
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.pbsc_unlock_code_slide_page, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }

        viewHolder.code.setText(code);
        // Replaces the holder tag with the position, which isItemView reads later.
        convertView.setTag(position);

        // Controls the horizontal padding around each code page.
        int maxWidth = pager.getMaxWidth();
        if (maxWidth > 0) {
            // Only applied once the pager has a width.
            double horizontalPadding = maxWidth * 0.15;
            convertView.setPadding((int) horizontalPadding, 0, (int) horizontalPadding, 0);
        }

        // Highlights the code at the selected position.
        if (position == selectedPosition) {
            viewHolder.code.setTextColor(Color.BLACK);
        } else {
            viewHolder.code.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
        }

        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.pbsc_unlock_code_slide_text) TextView code;

        public ViewHolder(View convertView) {
            ButterKnife.bind(this, convertView);
        }
    }
}
