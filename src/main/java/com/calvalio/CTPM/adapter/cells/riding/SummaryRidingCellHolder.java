/*
 * Renders a riding summary row from a SummaryViewModel: its background color, an image chosen by
 * type, title and subtitle text, and either a footer chip or one action button. The compact flag,
 * fixed at construction, picks the text shown in the subtitle and decides whether the footer chip
 * or the action button can appear. A tap on the action button posts the action model attached to
 * the button to the default EventBus. bind must be called again for each model, because each
 * section sets views both visible and gone.
 */
package com.calvalio.CTPM.adapter.cells.riding;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.RidingEvents;
import com.calvalio.CTPM.model.cpp.riding.ActionViewModel;
import com.calvalio.CTPM.model.cpp.riding.SummaryViewModel;
import com.calvalio.CTPM.util.MapIconRenderer;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RichTextUtils;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.ViewUtils;

import org.greenrobot.eventbus.EventBus;

public class SummaryRidingCellHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    @BindView(R.id.grabber)
    protected View grabber;
    @BindView(R.id.main_image)
    protected ImageView image;
    @BindView(R.id.title)
    protected TextView title;
    @BindView(R.id.subtitle)
    protected TextView subtitle;
    @BindView(R.id.arrow_image)
    protected View arrow;
    @BindView(R.id.mini_detail)
    protected TextView miniDetail;
    @BindView(R.id.action_button)
    protected ImageButton action;
    /**
     * In compact mode the subtitle view shows model.subtitle and the footer chip can appear, but
     * the action button is always hidden. In full mode the subtitle view shows model.detail and
     * the first action can appear.
     */
    private boolean compact;
    /** The cell's root view, the same as itemView. */
    public final View view;

    public SummaryRidingCellHolder(View v, boolean compact) {
        super(v);
        this.view = v;
        // Binding must come before the listener is set, because action is one of the bound fields.
        ButterKnife.bind(this, v);
        this.compact = compact;
        action.setOnClickListener(this);
    }

    public void bind(SummaryViewModel model) {
        itemView.setBackgroundColor(model.color);
        bindImage(model);
        bindText(model);
        bindActions(model);
    }

    private void bindImage(SummaryViewModel model) {
        // A null image type leaves the image view as the previous bind left it.
        if (model.imageType == null) {
            return;
        }

        switch (model.imageType) {
            case LOCAL:
                image.setImageDrawable(ViewUtils.getDrawableByName(itemView.getContext(), model.iconName));
                image.setVisibility(View.VISIBLE);
                break;

            case FAVORITE:
                // The pin icon is rendered from the icon name and the model's sortOrder.
                Bitmap bitmap = MapIconRenderer.createSmallPinIcon(itemView.getContext(), model.iconName, model.sortOrder);
                image.setImageBitmap(bitmap);
                break;

            case TRANSIT:
                RouteImageUtility.loadImageInto(itemView.getContext(), model.iconName, RouteImageUtility.RouteImageType.OTHER, image);
                break;
        }
    }

    private void bindText(SummaryViewModel model) {
        if (!NumberFormatUtils.isEmpty(model.title)) {
            RichTextUtils.setMarkupText(model.title, title);
            title.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the title's space in the layout. The subtitle below uses GONE, so
            // its space collapses instead.
            title.setVisibility(View.INVISIBLE);
        }

        if (compact) {
            if (!NumberFormatUtils.isEmpty(model.subtitle)) {
                RichTextUtils.setMarkupText(model.subtitle, subtitle);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        } else {
            if (!NumberFormatUtils.isEmpty(model.detail)) {
                RichTextUtils.setMarkupText(model.detail, subtitle);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                subtitle.setVisibility(View.GONE);
            }
        }
    }

    private void bindActions(SummaryViewModel model) {
        if (compact) {
            if (!NumberFormatUtils.isEmpty(model.footer)) {
                RichTextUtils.setMarkupText(model.footer, miniDetail);
                miniDetail.setVisibility(View.VISIBLE);
                // model.walkDuration is passed as the filter color for the chip background. The
                // SRC mode paints that color over the background drawable.
                miniDetail.getBackground().setColorFilter(model.walkDuration, PorterDuff.Mode.SRC);
                arrow.setVisibility(View.VISIBLE);
            } else {
                miniDetail.setVisibility(View.GONE);
                arrow.setVisibility(View.GONE);
            }
            action.setVisibility(View.GONE);

        } else if (model.actions != null && model.actions.length > 0) {
            // Only the first action is shown. This local variable hides the action field, so the
            // button is reached as this.action in this branch.
            ActionViewModel action = model.actions[0];
            switch (action.type) {
                case Start:
                case CustomWalk:
                case Cancel:
                case Alarm:
                    if (!NumberFormatUtils.isEmpty(action.detail)) {
                        // A non-empty action detail is used as a drawable name. Without one, the
                        // icon falls back to the resource tied to the action type.
                        this.action.setImageDrawable(ViewUtils.getDrawableByName(itemView.getContext(), action.detail));
                    } else {
                        this.action.setImageResource(action.type.iconRes);
                    }
                    // The tag is what onClick reads back. Each of the four action types handled
                    // here sets it before the button becomes visible.
                    this.action.setTag(action);
                    // model.duration is passed as the button's tint color.
                    this.action.setColorFilter(model.duration);
                    this.action.setVisibility(View.VISIBLE);
                    break;
                default:
                    this.action.setVisibility(View.GONE);
                    break;
            }

            arrow.setVisibility(View.GONE);
            miniDetail.setVisibility(View.GONE);

        } else {
            arrow.setVisibility(View.GONE);
            miniDetail.setVisibility(View.GONE);
            action.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is set only in the bindActions branch that shows the button, so a visible button
        // carries the action of the last bind.
        ActionViewModel tag = (ActionViewModel) v.getTag();
        EventBus.getDefault().post(new RidingEvents.ActionViewModelEvent(tag));
    }

    /**
     * The grabber is collapsed with GONE when hidden, not merely made invisible.
     */
    public void setGrabberVisible(boolean visible) {
        grabber.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
