package com.calvalio.CTPM.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter written like a list adapter: subclasses build pages in getView and may reuse a
 * page that was removed earlier, the way a ListView recycles its rows. The item object of a page
 * is getItem(position); isItemView and getPositionOf tell the pager which page shows which item.
 */
public abstract class WeightedListAdapter extends PagerAdapter {
    /**
     * Pages removed by the pager, kept to be handed back to getView as convertView.
     */
    private final List<View> recycledViews = new ArrayList<>();
    /**
     * The page built for each item object handed to the pager.
     */
    private final Map<Object, View> pages = new IdentityHashMap<>();

    public abstract Object getItem(int position);

    public abstract long getItemId(int position);

    public abstract View getView(int position, View convertView, ViewGroup parent);

    /**
     * Whether the page view shows the given item.
     */
    public abstract boolean isItemView(View view, Object object);

    /**
     * Current position of the item, or POSITION_NONE (-2) when it is no longer shown.
     */
    public abstract int getPositionOf(Object object);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The most recently removed page is reused first.
        View convertView = recycledViews.isEmpty() ? null : recycledViews.remove(recycledViews.size() - 1);
        View view = getView(position, convertView, container);
        container.addView(view);
        Object item = getItem(position);
        // Identity keys keep two items that are equal but distinct on separate pages.
        pages.put(item, view);
        // The item itself is the pager's key object. It comes back in destroyItem,
        // isViewFromObject and getItemPosition.
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page may belong to an item that is gone already, so its view is looked up from the
        // item instead of being rebuilt from the position.
        View page = pages.remove(object);
        if (page != null) {
            container.removeView(page);
            recycledViews.add(page);
            return;
        }
        // No page is recorded for this object, so the pager's children are searched through
        // isItemView.
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (isItemView(child, object)) {
                container.removeView(child);
                recycledViews.add(child);
                return;
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        View page = pages.get(object);
        // Objects without a recorded page are matched by the subclass instead.
        return page != null ? page == view : isItemView(view, object);
    }

    @Override
    public int getItemPosition(Object object) {
        return getPositionOf(object);
    }
}
