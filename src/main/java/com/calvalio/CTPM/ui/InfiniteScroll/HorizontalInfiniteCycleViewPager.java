package com.calvalio.CTPM.ui.InfiniteScroll;

import android.content.Context;
import android.database.DataSetObserver;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * Horizontal pager whose pages repeat without end: the adapter's pages are shown in a cycle, so
 * swiping past the last page brings back the first one. getRealItem gives the index of the page
 * in the adapter. The same adapter page may be asked for more than once at a time, so the
 * adapter must build a new view on each instantiateItem. Pages can be scaled down away from the centre between minPageScale and
 * maxPageScale; as a standard view pager they keep their size and only slide.
 */
public class HorizontalInfiniteCycleViewPager extends ViewPager {
    /**
     * Number of cycles laid out on each side of the starting page; far more than anyone swipes.
     */
    private static final int CYCLE_COUNT = 1000;
    /**
     * In milliseconds, used for every scroll once the scroller is replaced.
     */
    private static final int DEFAULT_SCROLL_DURATION = 500;

    private PagerAdapter realAdapter;
    private int scrollDuration = DEFAULT_SCROLL_DURATION;
    private Interpolator interpolator;
    private float minPageScale = 0.55f;
    private float maxPageScale = 0.8f;
    private boolean mediumScaled = true;
    private boolean standardViewPager;

    public HorizontalInfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The transformer reads the scale fields on each call, so the setters only need the pages
        // transformed again.
        setPageTransformer(false, new ScaleTransformer());
    }

    /**
     * Shows the adapter's pages in an endless cycle, starting on its first page.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        realAdapter = adapter;
        if (adapter == null) {
            super.setAdapter(null);
            return;
        }
        super.setAdapter(new CycleAdapter(adapter));
        int count = adapter.getCount();
        if (count > 0) {
            // Starts on a copy of page 0 in the middle: with 3 pages, item 3000 of 6000, leaving
            // 1000 cycles either way.
            super.setCurrentItem(count * CYCLE_COUNT, false);
        }
    }

    /**
     * Index in the real adapter of the page shown.
     */
    public int getRealItem() {
        int count = realAdapter == null ? 0 : realAdapter.getCount();
        // E.g. 3 pages and current item 3004 give real page 1; 0 with no adapter or no pages.
        return count == 0 ? 0 : getCurrentItem() % count;
    }

    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
        updateScroller();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        updateScroller();
    }

    /**
     * Whether pages next to the centre take a size between the two scales rather than the minimum.
     */
    public void setMediumScaled(boolean mediumScaled) {
        this.mediumScaled = mediumScaled;
        refreshTransforms();
    }

    public void setMaxPageScale(float maxPageScale) {
        this.maxPageScale = maxPageScale;
        refreshTransforms();
    }

    public void setMinPageScale(float minPageScale) {
        this.minPageScale = minPageScale;
        refreshTransforms();
    }

    /**
     * As a standard view pager, pages are never scaled.
     */
    public void setStandardViewPager(boolean standardViewPager) {
        this.standardViewPager = standardViewPager;
        refreshTransforms();
    }

    private void refreshTransforms() {
        // Reapplies the transformer to the pages already laid out.
        if (getAdapter() != null && getChildCount() > 0) {
            scrollBy(0, 0);
            requestLayout();
        }
    }

    /**
     * The support pager keeps its scroller private, so a scroller with the wanted duration and
     * interpolator is put in its place; if that is not possible the pager keeps its own.
     */
    private void updateScroller() {
        try {
            // Depends on the support pager's private field name; if it is missing the catch keeps
            // the default scroller.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            // A new scroller each time the duration or interpolator changes, carrying both.
            scrollerField.set(this, new FixedDurationScroller(getContext(), interpolator, scrollDuration));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // The default scroller stays in use.
        }
    }

    private static class FixedDurationScroller extends Scroller {
        private final int duration;

        FixedDurationScroller(Context context, Interpolator interpolator, int duration) {
            super(context, interpolator);
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // The duration asked for is ignored; every scroll takes the fixed one.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    private class ScaleTransformer implements PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            float scale;
            if (standardViewPager) {
                scale = 1f;
            } else {
                // 0 is the centre page at full size; one page away it is at the medium or the
                // minimum scale, and further away at the minimum.
                float distance = Math.min(Math.abs(position), 1f);
                float sideScale = mediumScaled ? (minPageScale + maxPageScale) / 2f : minPageScale;
                // E.g. min 0.55, max 0.8, medium on: side scale 0.675, so position 0.5 gives 0.8 -
                // 0.125 × 0.5 = 0.7375 and position 1 or more gives 0.675.
                scale = maxPageScale - (maxPageScale - sideScale) * distance;
            }
            page.setScaleX(scale);
            page.setScaleY(scale);
        }
    }

    /**
     * Repeats the pages of the real adapter CYCLE_COUNT times on each side.
     */
    private static class CycleAdapter extends PagerAdapter {
        private final PagerAdapter adapter;

        CycleAdapter(PagerAdapter adapter) {
            this.adapter = adapter;
            // Changes of the real adapter reach the pager through this wrapper.
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        private int toReal(int position) {
            // E.g. 3 pages: position 3001 maps to page 1.
            return position % adapter.getCount();
        }

        @Override
        public int getCount() {
            int count = adapter.getCount();
            // Zero for an empty adapter, so the pager asks for no page and toReal never divides by
            // zero there; 3 pages give 6000 positions.
            return count == 0 ? 0 : count * CYCLE_COUNT * 2;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return adapter.instantiateItem(container, toReal(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            adapter.destroyItem(container, toReal(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return adapter.isViewFromObject(view, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Real positions cannot be mapped back to one cycle, so pages are rebuilt on change.
            int position = adapter.getItemPosition(object);
            return position == POSITION_UNCHANGED ? POSITION_UNCHANGED : POSITION_NONE;
        }

        @Override
        public void startUpdate(ViewGroup container) {
            adapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            adapter.finishUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            adapter.setPrimaryItem(container, toReal(position), object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapter.getPageTitle(toReal(position));
        }

        @Override
        public float getPageWidth(int position) {
            // Each copy takes the width of its real page.
            return adapter.getPageWidth(toReal(position));
        }
    }
}
