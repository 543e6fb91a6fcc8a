package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.adapter.cells.tutorial.GoModeCellFrame;
import com.calvalio.CTPM.adapter.cells.tutorial.OptionsCellFrame;
import com.calvalio.CTPM.adapter.cells.tutorial.PlanTripsCellFrame;
import com.calvalio.CTPM.ui.InfiniteScroll.HorizontalInfiniteCycleViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the onboarding tutorial: the transit options, trip planning, then GO. The pager cycles
 * through them by itself until auto-scrolling is turned off, and each page plays its animation
 * when it becomes the current one.
 */
public class TutorialPagerAdapter extends PagerAdapter {
    private static final int PAGE_OPTIONS = 0;
    private static final int PAGE_PLAN_TRIPS = 1;
    private static final int PAGE_COUNT = 3;

    /**
     * Time each page stays before auto-scrolling moves on, in ms.
     */
    private static final long AUTO_SCROLL_DELAY = 4000L;

    private final Context context;
    private final HorizontalInfiniteCycleViewPager pager;
    /**
     * Tied to the looper of the thread that builds the adapter; auto-scrolling runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Pages currently built; the cycling pager may build the same page more than once.
     */
    private final List<View> pages = new ArrayList<>();
    private int cellBackground;
    private boolean autoScrollEnabled = true;

    private final Runnable autoScroll = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling once disabled or once the pager has no adapter, which ends the
            // loop.
            if (autoScrollEnabled && pager.getAdapter() != null) {
                // Always one page ahead; going round from the last page is left to the cycling
                // pager.
                pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                handler.postDelayed(this, AUTO_SCROLL_DELAY);
            }
        }
    };

    public TutorialPagerAdapter(Context context, int cellBackground, HorizontalInfiniteCycleViewPager pager) {
        this.context = context;
        this.cellBackground = cellBackground;
        this.pager = pager;
        // The first move comes 4000 ms after the adapter is built.
        handler.postDelayed(autoScroll, AUTO_SCROLL_DELAY);
    }

    public int getPageCount() {
        return PAGE_COUNT;
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View page;
        // Any position other than 0 and 1 builds the GO page.
        switch (position) {
            case PAGE_OPTIONS:
                page = new OptionsCellFrame(context);
                break;
            case PAGE_PLAN_TRIPS:
                page = new PlanTripsCellFrame(context);
                break;
            default:
                page = new GoModeCellFrame(context);
                break;
        }
        // setCurrentPage matches pages by this index; several built views may share one.
        page.setTag(position);
        page.setBackgroundColor(cellBackground);
        container.addView(page);
        pages.add(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // Views compare by identity, so only this copy leaves the list.
        pages.remove(object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Plays the animation of the page that became current, and gives it the full auto-scroll
     * delay before moving on.
     */
    public void setCurrentPage(int page) {
        for (View view : pages) {
            if (((Integer) view.getTag()) != page) {
                continue;
            }
            if (view instanceof PlanTripsCellFrame) {
                ((PlanTripsCellFrame) view).showTimelineStep(1, true);
            } else if (view instanceof GoModeCellFrame) {
                ((GoModeCellFrame) view).showStep(2, true);
            }
        }
        if (autoScrollEnabled) {
            // Removed before posting so only one callback is pending; otherwise each page change
            // would start another loop and speed up the cycling.
            handler.removeCallbacks(autoScroll);
            handler.postDelayed(autoScroll, AUTO_SCROLL_DELAY);
        }
    }

    public void setAutoScrollEnabled(boolean enabled) {
        autoScrollEnabled = enabled;
        // Removed first so turning auto-scroll on twice never leaves two loops running.
        handler.removeCallbacks(autoScroll);
        if (enabled) {
            handler.postDelayed(autoScroll, AUTO_SCROLL_DELAY);
        }
    }

    /**
     * Colours the pages; the pages pick their line colours to go with it.
     */
    public void setCellBackground(int color) {
        cellBackground = color;
        // Only pages built now are recoloured; pages built later take cellBackground in
        // instantiateItem.
        for (View view : pages) {
            view.setBackgroundColor(color);
        }
    }
}
