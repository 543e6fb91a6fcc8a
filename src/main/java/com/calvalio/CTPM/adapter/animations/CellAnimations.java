package com.calvalio.CTPM.adapter.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.animation.EaseInterpolator;
import com.calvalio.CTPM.conts.EaseConst;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.ui.ViewPager;

/**
 * Animations shared by the nearby cells: the action menu that slides open under a cell and the
 * favorite star.
 */
public class CellAnimations {
    /**
     * Menu open and close time, in ms.
     */
    private static final int MENU_DURATION = 250;
    /**
     * Alpha of the favorite icon while the service is not a favorite.
     */
    private static final float UNSELECTED_ALPHA = 0.4f;

    /**
     * Opens or closes the action menu of a cell as the service says. The page dots stay visible
     * while the menu is open and the pager has more than one page.
     */
    public static void toggleMenu(final LinearLayout menu, NearbyService service, ImageView pagination, ViewPager pager, boolean animate) {
        if (menu == null) {
            return;
        }

        final boolean open = service.isOpenMenu();
        // The page dots are shown only when the menu is open and there is more than one page.
        boolean paged = pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1;
        if (pagination != null) {
            pagination.setVisibility(open && paged ? View.VISIBLE : View.GONE);
        }

        // A running animation from an earlier toggle is ended first, so it cannot undo this one.
        Object running = menu.getTag(R.id.tag_id);
        if (running instanceof ValueAnimator) {
            ((ValueAnimator) running).cancel();
            menu.setTag(R.id.tag_id, null);
        }

        if (!animate) {
            // Without animation the menu jumps straight to its final state.
            menu.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            menu.setVisibility(open ? View.VISIBLE : View.GONE);
            menu.requestLayout();
            return;
        }

        int parentWidth = ((View) menu.getParent()).getWidth();
        // Before the first layout the parent has no width yet, so the menu is measured unbounded.
        int width = parentWidth > 0 ? View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // An unspecified height gives the full content height the menu opens to.
        menu.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int fullHeight = menu.getMeasuredHeight();
        // A visible menu starts from its current height, so reversing a toggle part way through
        // carries on from there. A hidden menu starts at 0.
        int from = menu.getVisibility() == View.VISIBLE ? menu.getHeight() : 0;
        int to = open ? fullHeight : 0;

        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(MENU_DURATION);
        animator.setInterpolator(new EaseInterpolator(EaseConst.QUAD_OUT));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                menu.getLayoutParams().height = (Integer) animation.getAnimatedValue();
                menu.requestLayout();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel() is followed by onAnimationEnd. This flag keeps a cancelled animator from
            // setting its own final state.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (cancelled) {
                    return;
                }
                menu.setTag(R.id.tag_id, null);
                // Back to WRAP_CONTENT after the end, so later content changes can still resize
                // the menu.
                menu.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                menu.setVisibility(open ? View.VISIBLE : View.GONE);
                menu.requestLayout();
            }
        });

        // The start height is set before the menu is made visible, so it does not flash at full
        // height.
        menu.getLayoutParams().height = from;
        // Visible while it both opens and closes. A closing menu is set to GONE only when the
        // animation ends.
        menu.setVisibility(View.VISIBLE);
        menu.setTag(R.id.tag_id, animator);
        animator.start();
    }

    /**
     * Shows the favorite star in the service's text colour, dimmed while it is not a favorite.
     */
    public static void updateFavoriteIcon(ImageView favorite, NearbyService service) {
        if (favorite == null) {
            return;
        }
        favorite.setImageResource(R.drawable.route_action_favorite);
        favorite.setColorFilter(service.getTextColor());
        favorite.setSelected(service.isFavorite());
        // Both the selected state and the alpha follow the favorite flag.
        favorite.setAlpha(service.isFavorite() ? 1f : UNSELECTED_ALPHA);
    }
}
