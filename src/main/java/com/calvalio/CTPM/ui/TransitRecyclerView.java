/*
 * RecyclerView paired with a ScrollingAdapter that reserves position 0 for one map header cell and
 * hands touches over that header to a separate touch-target view. The view asks the adapter to
 * reposition the header after every layout and to reset the map padding when it leaves the window,
 * while the adapter's scroll listener feeds the scroll offset to the header on each scroll. Touch
 * events are shifted by the header's vertical offset before dispatch, and the last offset is kept
 * in a static field shared by every instance.
 */
package com.calvalio.CTPM.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.adapter.cells.SlidingMapCell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TransitRecyclerView extends RecyclerView {
    public TransitRecyclerView(Context context) {
        super(context);
    }

    public TransitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TransitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Only a ScrollingAdapter has a header to release; other adapters are left alone.
        if (super.getAdapter() instanceof ScrollingAdapter) {
            ((ScrollingAdapter) super.getAdapter()).detachHeader();
        }
    }

    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (super.getAdapter() instanceof ScrollingAdapter) {
            ((ScrollingAdapter) super.getAdapter()).updateHeaderPosition(this);
        }
    }

    // Last known vertical offset of the header, reused when no child is under the touch
    private static int lastHeaderOffset;

    /**
     * Subclasses supply the cells, the header and the view types, while this class maps adapter
     * positions to items and registers itself as touch and scroll listener when attached.
     */
    public static abstract class ScrollingAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements RecyclerView.OnItemTouchListener {
        /**
         * True from a claimed ACTION_DOWN until ACTION_UP; while true, the RecyclerView routes the
         * gesture to onTouchEvent.
         */
        private boolean intercepting;
        private List<T> items = new ArrayList<>();
        private SlidingMapCell headerCell;
        private int scrollOffset;
        /**
         * Receives the forwarded touches, and its screen position anchors the offset calculation.
         */
        private final View touchTarget;
        private boolean hasHeader = true;

        public ScrollingAdapter(View touchTarget) {
            this.touchTarget = touchTarget;
        }

        public void setHasHeader(boolean has) {
            this.hasHeader = has;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // -1 is reserved for the header; a single header cell is created once, gets onShow at
            // creation and is returned for every later header request.
            if (viewType == -1) {
                if (this.headerCell == null) {
                    this.headerCell = createHeaderCell(parent);
                    this.headerCell.onShow();
                }
                return this.headerCell;
            }
            return createCell(parent, viewType);
        }

        protected abstract RecyclerView.ViewHolder createCell(ViewGroup parent, int viewType);

        protected abstract SlidingMapCell createHeaderCell(ViewGroup parent);

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header is not bound to an item; it is positioned through setOffset instead.
            if (!(holder instanceof SlidingMapCell)) {
                final T item = getItem(position);
                bindCell(holder, position, item);
            }
        }

        protected abstract void bindCell(RecyclerView.ViewHolder holder, int position, T item);

        @Override
        public final int getItemCount() {
            return this.items.size() + (this.hasHeader ? 1 : 0);
        }

        public final T getItem(int position) {
            // With a header, adapter position p reads items[p - 1], so position 3 reads items[2];
            // position 0 is mapped to items[0].
            return this.hasHeader ? this.items.get(position == 0 ? 1 - 1 : position - 1) : this.items.get(position);
        }

        @Override
        public final int getItemViewType(int position) {
            if (position == 0 && this.hasHeader) {
                return -1;
            } else {
                final T item = getItem(position);
                final int viewType = getCellViewType(position, item);
                // A subclass returning -1 would collide with the header type, so that value is
                // rejected.
                if (viewType == -1) {
                    throw new IllegalArgumentException("-1 is a reserved itemViewType for this adapter.");
                } else {
                    return viewType;
                }
            }
        }

        protected abstract int getCellViewType(int position, T item);

        public void setItems(T[] items) {
            this.items.clear();
            Collections.addAll(this.items, items);
            this.notifyDataSetChanged();
        }

        /**
         * i is an adapter position: with a header, 0 is treated as 1, items[i - 1] is replaced and
         * position i refreshed, so i = 2 replaces items[1]. The index must point at an existing
         * item, since List.set does not append.
         */
        public void setItem(int i, T item) {
            if (this.hasHeader) {
                if (i == 0) {
                    i = 1;
                }
                this.items.set(i - 1, item);
            } else {
                this.items.set(i, item);
            }

            super.notifyItemChanged(i);
        }

        public void clearItems() {
            this.items.clear();
            this.notifyDataSetChanged();
        }

        /**
         * An ACTION_DOWN over the header or over empty space claims the gesture; over a normal
         * cell it does not, so that row handles the touch. Events over the header are forwarded to
         * touchTarget while claimed.
         */
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            final View child = rv.findChildViewUnder(e.getX(), e.getY());
            if (child != null) {
                final RecyclerView.ViewHolder holder = rv.getChildViewHolder(child);
                if (holder instanceof SlidingMapCell) {
                    if (e.getAction() == MotionEvent.ACTION_DOWN) this.intercepting = true;
                    if (this.intercepting) touchTarget.dispatchTouchEvent(offsetEvent(e, child));
                }
            } else if (e.getAction() == MotionEvent.ACTION_DOWN) {
                this.intercepting = true;
            }

            return this.intercepting;
        }

        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            final View child = rv.findChildViewUnder(e.getX(), e.getY());
            // Every event of a claimed gesture goes to touchTarget; when no child is under the
            // touch, the last stored offset is used.
            touchTarget.dispatchTouchEvent(offsetEvent(e, child));
            if (e.getAction() == MotionEvent.ACTION_UP) this.intercepting = false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }

        protected void updateHeaderPosition(RecyclerView recyclerView) {
            // The offset is re-read after every layout as well as on scroll, so the header follows
            // layout passes that move the content.
            this.scrollOffset = recyclerView.computeVerticalScrollOffset();

            if (this.headerCell != null) {
                this.headerCell.refreshLayout();
                this.headerCell.setOffset(this.scrollOffset);
            }
        }

        /**
         * Runs when the RecyclerView leaves the window; only the header's map padding is reset,
         * and the cell itself is kept.
         */
        protected void detachHeader() {
            if (this.headerCell != null) {
                this.headerCell.resetMapPadding();
            }
        }

        /**
         * A header created before an earlier detach gets onShow again here; a new header gets it
         * when created.
         */
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            if (this.headerCell != null) {
                this.headerCell.onShow();
            }

            recyclerView.addOnItemTouchListener(this);
            recyclerView.addOnScrollListener(this.scrollListener);
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
            super.onDetachedFromRecyclerView(recyclerView);
            if (this.headerCell != null) {
                this.headerCell.onHide();
            }
            recyclerView.removeOnItemTouchListener(this);
            recyclerView.removeOnScrollListener(this.scrollListener);
        }

        /**
         * The event is shifted in place and the same object returned, so the caller's event now
         * holds touchTarget coordinates; the offset is stored for later events with no child under
         * them.
         */
        protected MotionEvent offsetEvent(MotionEvent e, View mapContainer) {
            TransitRecyclerView.lastHeaderOffset = this.getHeaderOffset(mapContainer);
            e.offsetLocation(0F, TransitRecyclerView.lastHeaderOffset);
            return e;
        }

        /**
         * Converts RecyclerView y into touchTarget y: with touchTarget at screen y 0, the
         * RecyclerView at 150 and the header scrolled to top -40, the header sits at screen y 110
         * and the result is 110 - 0 + 40 = 150.
         */
        public int getHeaderOffset(View mapContainer) {
            if (mapContainer != null) {
                final int[] ownLocation = new int[2];
                final int[] otherLocation = new int[2];

                touchTarget.getLocationOnScreen(ownLocation);
                mapContainer.getLocationOnScreen(otherLocation);

                return otherLocation[1] - ownLocation[1] - mapContainer.getTop();
            } else {
                return TransitRecyclerView.lastHeaderOffset;
            }
        }

        /**
         * Runs on each scroll, so the header's offset follows the list between layouts.
         */
        private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrollOffset = recyclerView.computeVerticalScrollOffset();
                if (headerCell != null) {
                    headerCell.setOffset(scrollOffset);
                }
            }
        };
    }
}
