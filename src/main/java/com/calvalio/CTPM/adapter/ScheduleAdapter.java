/*
 * Lists a route's schedules as a date title row followed by that schedule's times, plus one extra
 * progress row at the end. `setSchedules` appends to the current entries rather than replacing
 * them, so `clearItems` must run first to start over. It moves each schedule time into the set
 * time zone, formats a date label, remembers the first upcoming item and can scroll to the last
 * past one. `setTimeZone` must be called before `setSchedules`, which uses the zone without a null
 * check. Binding the progress row calls the injected tracker with the route.
 */
package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitApp;
import com.calvalio.CTPM.adapter.cells.schedule.ScheduleCellHolder;
import com.calvalio.CTPM.adapter.cells.schedule.ScheduleProgressCellHolder;
import com.calvalio.CTPM.adapter.cells.schedule.ScheduleSectionCellHolder;
import com.calvalio.CTPM.core.controller.CoreComponent;
import com.calvalio.CTPM.model.ValueOrKey;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.RouteSchedule;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.ui.SectionTitle;

import java.util.ArrayList;
import java.util.TimeZone;

import javax.inject.Inject;

public class ScheduleAdapter extends RecyclerView.Adapter {

    private static int VIEW_TYPE_ITEM = 0;
    private static int VIEW_TYPE_TITLE = 1;
    private static int VIEW_TYPE_PROGRESS = 2;

    /**
     * Title rows hold only a date string, with a null value; item rows hold a `ScheduleItem`, so
     * `getValue` tells the two apart.
     */
    private ArrayList<ValueOrKey<ScheduleItem>> items;
    private ScheduleItem firstUpcoming;
    private boolean detailed, compact = false;
    private TimeZone timeZone;
    private Context context;
    private RecyclerView recyclerView;
    private NearbyRoute route;

    @Inject
    CoreComponent tracker;

    public ScheduleAdapter(Context context, RecyclerView recyclerView, NearbyRoute route) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.route = route;

        items = new ArrayList<>();

        // Fills `tracker` through the app component, which must happen before the progress row is
        // first bound.
        TransitApp.getAppComponent().injectAdapter(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        Context context = parent.getContext();
        if (viewType == VIEW_TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_schedule_item, parent, false);
            // Every item cell is tinted with the route's path color.
            viewHolder = new ScheduleCellHolder(view, route.getPathColor());
        } else if (viewType == VIEW_TYPE_TITLE) {
            SectionTitle sectionTitle = new SectionTitle(context);
            int padding = (int) context.getResources().getDimension(R.dimen.cell_item_standard_margin);
            // Titles get extra space above and less below; a 16 px margin gives padding of 16, 32,
            // 16 and 8.
            sectionTitle.setPadding(padding, 2 * padding, padding, padding / 2);
            viewHolder = new ScheduleSectionCellHolder(sectionTitle);
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            View view = LayoutInflater.from(context).inflate(R.layout.cell_section_progress, parent, false);
            viewHolder = new ScheduleProgressCellHolder(view);
        }
        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // The position one past the last entry is the extra progress row; any other position is an
        // item if it has a value and a title if not.
        return position == items.size() ? VIEW_TYPE_PROGRESS : items.get(position).getValue() != null ? VIEW_TYPE_ITEM : VIEW_TYPE_TITLE;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ScheduleCellHolder) {
            ((ScheduleCellHolder) holder).bind(items.get(position).getValue(), detailed, firstUpcoming);
        } else if (holder instanceof ScheduleSectionCellHolder) {
            ((ScheduleSectionCellHolder) holder).bind(items.get(position));
        } else if (holder instanceof ScheduleProgressCellHolder) {
            ((ScheduleProgressCellHolder) holder).bind(0, Color.BLACK);
        }

        // The route is tracked every time the progress row is bound, and with no entries that row
        // sits at position 0.
        if (position == items.size()) {
            tracker.trackRoute(route);
        }
    }

    // One extra row for the trailing progress cell
    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public int getEntryCount() {
        return items.size();
    }

    public void setSchedules(RouteSchedule[] schedules, boolean scrollToPast) {
        // Stays -1 when no past item is found, which turns off the scroll below.
        int pivot = -1;
        firstUpcoming = null;
        for (RouteSchedule schedule : schedules) {
            long timeStamp = schedule.getTime();
            // Move the timestamp from the device time zone to the schedule's time zone
            long timeStampToDisplay = (timeStamp - TimeZone.getDefault().getOffset(timeStamp)) + timeZone.getOffset((timeStamp - TimeZone.getDefault().getOffset(timeStamp)));
            // A time today shows only the clock time. Otherwise the time is rounded down to a
            // whole UTC day; if that day is today the label is relative with the weekday, and if
            // not it is a full date with an abbreviated month.
            String date = DateUtils.isToday(timeStampToDisplay) ? DateUtils.formatDateRange(context, timeStampToDisplay, timeStampToDisplay, DateUtils.FORMAT_SHOW_TIME).toString() :
                    DateUtils.isToday(timeStampToDisplay - (timeStampToDisplay % DateUtils.DAY_IN_MILLIS)) ?
                            DateUtils.getRelativeDateTimeString(context, timeStampToDisplay, DateUtils.DAY_IN_MILLIS, DateUtils.DAY_IN_MILLIS * 2, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY).toString() :
                            DateUtils.formatDateRange(context, timeStampToDisplay, timeStampToDisplay, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);

            // The date title is added before that schedule's items.
            items.add(new ValueOrKey<ScheduleItem>(date));
            ScheduleItem prevItem = null;
            for (ScheduleItem item : schedule.getItems()) {
                item.setTimeZone(timeZone);
                items.add(new ValueOrKey<>(item));
                if (item.isPast()) {
                    // Set after adding, so `pivot` is the index just past the latest past item.
                    // With a title at 0 and past items at 1 and 2, `pivot` is 3 and the scroll
                    // below targets 2.
                    pivot = items.size();
                } else if (firstUpcoming == null) {
                    firstUpcoming = item;
                }
                // `prevItem` restarts at null for each schedule, so only consecutive equal items
                // within one schedule get the detailed line.
                item.setDisplayDetailedLine(item.equals(prevItem));
                prevItem = item;
            }
        }
        // The list is told about the new entries before scrolling, so the scroll position is
        // valid.
        super.notifyDataSetChanged();
        if (scrollToPast && pivot != -1) {
            ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(pivot > 1 ? pivot - 1 : pivot, 20);
        }
    }

    public ValueOrKey<ScheduleItem> getEntry(int position) {
        return items.get(position);
    }

    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setDetailed(boolean detailed) {
        this.detailed = detailed;
    }
}
