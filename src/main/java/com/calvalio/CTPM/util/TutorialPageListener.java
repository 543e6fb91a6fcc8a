/*
 * Updates the tutorial's selection dots and description text whenever the cycling pager lands on a
 * page, and tells the adapter which page is current. The description swaps through a fade-out, a
 * text change and a fade-in.
 */
package com.calvalio.CTPM.util;

import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.animation.Animation;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.TutorialPagerAdapter;
import com.calvalio.CTPM.ui.InfiniteScroll.HorizontalInfiniteCycleViewPager;
import com.calvalio.CTPM.ui.drawables.SelectionDotsDrawable;

public class TutorialPageListener implements ViewPager.OnPageChangeListener {
    private int currentPage;
    private HorizontalInfiniteCycleViewPager viewPager;
    private TextView descriptionView;
    private TutorialPagerAdapter tutorialAdapter;
    private SelectionDotsDrawable colorController;

    public TutorialPageListener(HorizontalInfiniteCycleViewPager viewPager, TutorialPagerAdapter adapter, SelectionDotsDrawable selectionDotsDrawable, TextView descriptionView) {
        this.tutorialAdapter = adapter;
        this.colorController = selectionDotsDrawable;
        this.viewPager = viewPager;
        this.descriptionView = descriptionView;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The position argument is not used; the page index comes from getRealItem, so dots and
        // descriptions follow the pager's own item index rather than the callback position.
        this.currentPage = this.viewPager.getRealItem();
        // Dots are redrawn for the adapter's page count, with the current index and white passed
        // as the selection color.
        this.colorController.setSelection(this.tutorialAdapter.getPageCount(), this.currentPage, ContextCompat.getColor(this.viewPager.getContext(), R.color.white));
        // Only pages 0 to 2 have descriptions; any other index keeps the current text but still
        // updates the dots and the adapter.
        switch (this.currentPage) {
            case 0:
                showDescription(R.string.tutorial_options_description, this.viewPager.getContext().getString(R.string.app_name));
                break;
            case 1:
                showDescription(R.string.tutorial_plan_trips_description, this.viewPager.getContext().getString(R.string.app_name));
                break;
            case 2:
                // This description takes no format argument, so null selects the plain setText
                // path.
                showDescription(R.string.tutorial_go_mode_description, null);
                break;
        }
        this.tutorialAdapter.setCurrentPage(this.currentPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void showDescription(final int stringId, final String appName) {
        // Text changes only when the 300 ms fade-out ends and then fades back in over 300 ms, so
        // the old text never switches while still visible.
        AnimationUtils2.fadeOut(this.descriptionView, 300).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (appName == null) {
                    descriptionView.setText(stringId);
                } else {
                    descriptionView.setText(viewPager.getContext().getString(stringId, appName));
                }
                AnimationUtils2.fadeIn(descriptionView, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
