package com.calvalio.CTPM.ui.span;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab strip whose tabs are added one by one as styled text, without a pager of pages behind them.
 * The library strip draws the tabs, the indicator and the dividers; it is fed by a pager that is
 * never shown and only holds the tab titles and the selected tab.
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {
    private final List<SpannableString> titles = new ArrayList<>();
    private final TabPager tabPager;
    private final TitleAdapter titleAdapter = new TitleAdapter();
    private OnTabSelectedListener tabListener;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The titles carry their own styling, which upper-casing would drop.
        setAllCaps(false);
        // Tabs share the strip's width equally.
        setShouldExpand(true);
        tabPager = new TabPager(context);
        tabPager.setAdapter(titleAdapter);
        // The adapter is set first, because the strip reads its titles from the pager's adapter
        // when it is given the pager.
        setViewPager(tabPager);
    }

    public void addTab(SpannableString title) {
        titles.add(title);
        refreshTabs();
    }

    public void removeAllTabs() {
        titles.clear();
        refreshTabs();
    }

    /**
     * Selects the tab and moves the indicator under it; a position without a tab is ignored.
     */
    public void setCurrentItem(int position) {
        if (position >= 0 && position < titles.size()) {
            // This goes through the two-argument form, so selecting from code does not tell the
            // tab listener.
            tabPager.setCurrentItem(position, false);
        }
    }

    /**
     * Tells the listener which tab the user selected.
     */
    public void setOnPageChangeListener(final OnTabSelectedListener listener) {
        // This does not reach the inner pager; the strip's own page listener there stays in place.
        tabListener = listener;
    }

    private void refreshTabs() {
        // The adapter is told first so the strip rebuilds its tabs from the new titles.
        titleAdapter.notifyDataSetChanged();
        notifyDataSetChanged();
        // The library builds each tab from the plain title; the styled titles are put back.
        ViewGroup tabs = (ViewGroup) getChildAt(0);
        // Stops at the shorter of the tab row and the title list.
        for (int i = 0; i < tabs.getChildCount() && i < titles.size(); i++) {
            View tab = tabs.getChildAt(i);
            if (tab instanceof TextView) {
                // A title may hold a second line, such as the stop under a headsign.
                ((TextView) tab).setSingleLine(false);
                ((TextView) tab).setText(titles.get(i));
            }
        }
    }

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private class TitleAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return titles.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The title itself is returned as the page's key; no view is added to the container.
            return titles.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
        }
    }

    /**
     * The pager behind the strip. It is never attached, so selecting a page does not scroll; the
     * strip's own listener is told of the new position directly so the indicator follows. A tap on
     * a tab comes in through setCurrentItem(int), the only way the tab listener is told.
     */
    private class TabPager extends ViewPager {
        private OnPageChangeListener stripListener;

        TabPager(Context context) {
            super(context);
        }

        @Override
        public void setOnPageChangeListener(OnPageChangeListener listener) {
            stripListener = listener;
            super.setOnPageChangeListener(listener);
        }

        @Override
        public void setCurrentItem(int item) {
            int before = getCurrentItem();
            setCurrentItem(item, false);
            // Told only when the selection changed, so a tap on the selected tab is not reported.
            if (tabListener != null && getCurrentItem() != before) {
                tabListener.onTabSelected(item);
            }
        }

        @Override
        public void setCurrentItem(int item, boolean smoothScroll) {
            // smoothScroll is ignored; a pager that is never attached has nothing to scroll over.
            super.setCurrentItem(item, false);
            if (stripListener != null && getAdapter() != null && item < getAdapter().getCount()) {
                // Offset 0 at the new position, then the idle state, moves the strip's indicator
                // under that tab.
                stripListener.onPageScrolled(item, 0f, 0);
                stripListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
            }
        }
    }
}
