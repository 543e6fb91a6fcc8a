/*
 * Builds a grid of round buttons numbered 1 to N for choosing how many bikes to sign up for.
 * Clicking a button stores that count in the signup and submits the step. initView inflates a
 * layout whose title is kept, and setMaxBikes rebuilds every row of buttons below it. setMaxBikes
 * reads the layer colour from viewData, so setViewData must come first.
 */
package com.calvalio.CTPM.ui.pbsc;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.StatsTracker;

public class NumberOfBikesView extends ViewDataLayout {

    /**
     * This is the root returned by inflate, which is this view itself, because inflate with a root
     * attaches the layout to that root and returns it.
     */
    private LinearLayout buttonContainer;

    public NumberOfBikesView(Context context) {
        super(context);
        initView();
    }

    public NumberOfBikesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public NumberOfBikesView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public NumberOfBikesView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    private void initView() {
        setOrientation(VERTICAL);
        View v = inflate(getContext(), R.layout.pbsc_number_of_bikes, this);
        buttonContainer = (LinearLayout) v;
    }

    public void setMaxBikes(int nbBikesOptionCount) {
        // The title is found before all children are removed and is then added back first, so
        // repeated calls replace the rows instead of adding to them.
        TextView title = ButterKnife.findById(buttonContainer, R.id.number_of_bikes_title);
        buttonContainer.removeAllViews();
        buttonContainer.addView(title);
        // Only 2 or 4 options use two buttons per row. For example, 4 gives two rows of 2, 6 gives
        // rows of 3, 2 and 1, and 0 gives no rows.
        int buttonsPerLine = 3;
        if (nbBikesOptionCount % 2 == 0 && nbBikesOptionCount < 5) {
            buttonsPerLine = 2;
        }
        // One row of three followed by rows of two, for example 5 options gives 1 + 1 = 2 rows.
        int lines = buttonsPerLine == 3 && nbBikesOptionCount > 3 ? 1 + (nbBikesOptionCount - 2) / 2 : nbBikesOptionCount / buttonsPerLine + (nbBikesOptionCount % buttonsPerLine > 0 ? 1 : 0);
        int margin = DimensionUtils.dpToPxInt(7, getContext());
        int nbBikes = 1;
        for (int i = 0; i < lines; i++) {
            LinearLayout buttonRow = new LinearLayout(getContext());
            buttonRow.setOrientation(LinearLayout.HORIZONTAL);
            // Weight sum 3 with weight 1 for each of three buttons, or 1.5 for each of two, makes
            // every full row fill the full width; a last row with a single button does not.
            buttonRow.setWeightSum(3);
            for (int j = 0; j < buttonsPerLine && nbBikes <= nbBikesOptionCount; j++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, (buttonsPerLine == 2 ? 1.5f : 1f));
                // Every button gets a right margin except the last one in its row or the last one
                // overall.
                if (j < buttonsPerLine - 1 && nbBikes < nbBikesOptionCount) {
                    params.setMargins(0, margin, margin, 0);
                } else {
                    params.setMargins(0, margin, 0, 0);
                }
                ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.RoundButton);
                TextView button = new TextView(ctw);
                // Ids are the button's position within its row, so the same id appears in several
                // rows.
                button.setId(j + 1);
                button.setTextColor(Color.WHITE);
                MapIconRenderer.tintBackground(button, viewData.getLayer().getColor(), true);
                button.setText(String.valueOf(nbBikes));
                button.setLayoutParams(params);
                button.setTypeface(Typeface.DEFAULT_BOLD);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.large));
                // Copied into a final local so that each listener captures its own count, not the
                // loop counter.
                final int selectedBikeCount = nbBikes;
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks are ignored when there is no flow dialog.
                        if (viewData.getFlowDialog() != null) {
                            StatsTracker.getInstance(getContext()).trackEvent(R.string.stats_sharing, R.string.stats_service_selected_number_of_bikes, viewData.getLayer());
                            viewData.getSignup().setNbBikes(selectedBikeCount);
                            viewData.getFlowDialog().submitStep();
                        }
                    }
                });
                buttonRow.addView(button);
                nbBikes++;
            }
            // After the first row, three per row drops to two; two per row stays two.
            buttonsPerLine = buttonsPerLine == 3 ? 2 : buttonsPerLine;
            buttonContainer.addView(buttonRow);
        }
    }
}
