/*
 * Binds one departure row of a schedule list. It shows the start time, or a frequency line, with
 * the time shifted into the item's own time zone. It also shows a realtime marker with the
 * scheduled time, an alarm or go button, and a combined headsign line. Taps on the row, the action
 * icon or the alarm delta post a ViewDetached event, and a long press on the action icon posts
 * ViewAttached. Each bind re-sets visibility, text, style and alpha, so a recycled row keeps
 * nothing from its previous item.
 */
package com.calvalio.CTPM.adapter.cells.schedule;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.event.ViewEvents;
import com.calvalio.CTPM.model.cpp.ScheduleItem;
import com.calvalio.CTPM.ui.RealTimeSymbol;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

public class ScheduleCellHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    @BindView(R.id.schedule_time)
    protected TextView textView;
    @BindView(R.id.schedule_time_scheduled)
    protected TextView timeScheduled;
    @BindView(R.id.schedule_headsign)
    protected TextView headsign;
    @BindView(R.id.schedule_realtime)
    protected RealTimeSymbol indicator;
    @BindView(R.id.schedule_action)
    protected ImageView action;
    @BindView(R.id.schedule_alarm_delta)
    protected TextView alarmDelta;
    /**
     * Nothing in this class assigns this flag, so only the plain bell drawables are chosen here.
     */
    private boolean liberty = false;
    private boolean isNext;
    private Context context;
    /**
     * Tint applied to the action icon on every bind.
     */
    private int color;

    public ScheduleCellHolder(View v, int color) {
        super(v);
        ButterKnife.bind(this, v);
        this.context = v.getContext();
        this.color = color;
    }

    public void bind(ScheduleItem scheduleItem, boolean isNext, ScheduleItem selectedItem) {
        // A null item leaves the row exactly as it was bound before.
        if (scheduleItem != null) {
            this.isNext = isNext;
            itemView.setOnClickListener(this);
            // The item is stored under a tag on the row and on the action icon, so event receivers
            // can recover it from the view they are given.
            itemView.setTag(R.id.tag_schedule, scheduleItem);

            int bellRes;
            // The next departure within the coming hour shows the go button instead of a bell, and
            // no alarm delta. For example, at 12:00 a next departure at 12:40 qualifies, while one
            // at 13:10 gets a bell.
            if (this.isNext && scheduleItem.getDeparture() < System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS) {
                bellRes = R.drawable.go_button_outline;
                alarmDelta.setVisibility(View.GONE);
            } else {
                bellRes = scheduleItem.hasAlarm() ?
                          (this.liberty ? R.drawable.liberty_bell_active : R.drawable.bell_active) :
                          (this.liberty ? R.drawable.liberty_bell : R.drawable.bell);

                if (scheduleItem.hasAlarm() && !scheduleItem.isPast()) {
                    String multiple = context.getString(R.string.multiple_abbreviated_minute);
                    // The alarm delta is divided by 60 using integer division, so 600 shows as 10
                    // and 90 shows as 1.
                    alarmDelta.setText(context.getString(R.string.n_min, (scheduleItem.getAlarmDelta() / 60), multiple));
                    alarmDelta.setVisibility(View.VISIBLE);
                } else {
                    alarmDelta.setVisibility(View.GONE);
                }
            }
            action.setImageResource(bellRes);
            action.setTag(R.id.tag_schedule, scheduleItem);
            // Past and frequency items have no alarm to set, so the action icon is hidden for
            // them. Its listeners are still attached.
            action.setVisibility((scheduleItem.isPast() || scheduleItem.isFrequency()) ? View.GONE : View.VISIBLE);
            action.setColorFilter(color);
            action.setOnClickListener(this);
            action.setOnLongClickListener(this);
            alarmDelta.setOnClickListener(this);

            if (scheduleItem.isFrequency() && scheduleItem.isDisplayDetailedLine()) {
                textView.setText(frequencyText(scheduleItem));
            } else {
                // The start time is shifted first, so formatting it in the device's zone shows the
                // clock time of the item's zone.
                long startTimeShifted = shiftToItemTimeZone(scheduleItem.getStartTime(), scheduleItem);
                textView.setText(DateFormat.getTimeFormat(context).format(startTimeShifted));
            }

            if (scheduleItem.isRealTime()) {
                indicator.setVisibility(View.VISIBLE);
                indicator.setColor(Color.GRAY);
                // This branch runs only for realtime items, so the symbol is always frozen here.
                indicator.setFrozen(scheduleItem.isRealTime());

                long endTimeShifted = shiftToItemTimeZone(scheduleItem.getEndTime(), scheduleItem);
                timeScheduled.setText(context.getString(R.string.scheduled_time,
                                                        DateFormat.getTimeFormat(context).format(endTimeShifted)));
            } else {
                indicator.setVisibility(View.GONE);
                timeScheduled.setText(null);
            }

            // The comparison is by reference. Only the exact selected instance is bolded, not an
            // equal copy of it.
            if (selectedItem == scheduleItem) {
                textView.setTextAppearance(textView.getContext(), R.style.cell_title_bold);
            } else {
                textView.setTextAppearance(textView.getContext(), R.style.cell_title);
            }
            ViewCompat.setAlpha(textView, scheduleItem.isPast() ? 0.5f : 1);
            ViewCompat.setAlpha(headsign, scheduleItem.isPast() ? 0.5f : 1);

            // Joins the headsign, the drop-off-only note and the additional info with a spaced em
            // dash. For example, a headsign plus cancelled pickup gives "headsign — drop-off
            // text". When all three parts are empty, the line is hidden.
            StringBuilder builder = new StringBuilder();
            if (!NumberFormatUtils.isEmpty(scheduleItem.getHeadsign())) {
                builder.append(scheduleItem.getHeadsign());
            }
            if (scheduleItem.isPickupCancelled()) {
                if (builder.length() > 0) {
                    builder.append(" \u2014 ");
                }
                builder.append(context.getString(R.string.dropoff_only));
            }
            if (!NumberFormatUtils.isEmpty(scheduleItem.getAdditionalInfo())) {
                if (builder.length() > 0) {
                    builder.append(" \u2014 ");
                }
                builder.append(scheduleItem.getAdditionalInfo());
            }
            if (builder.length() > 0) {
                headsign.setVisibility(View.VISIBLE);
                headsign.setText(builder);
            } else {
                headsign.setVisibility(View.GONE);
            }

            // Resets the row to the single-line height on every bind.
            itemView.getLayoutParams().height = context.getResources().getDimensionPixelOffset(R.dimen.cell_one_line_height);
        }
    }

    /**
     * Moves an instant so that the device's formatter shows the item zone's wall clock. With the
     * device at UTC−5 and the item at UTC−8, t becomes t+5h, then t−3h. Formatted at UTC−5 that is
     * t−8h, which is the wall clock at UTC−8. Offsets are looked up at two different instants, so
     * the result can be an hour off near a daylight-saving change.
     */
    private static long shiftToItemTimeZone(long time, ScheduleItem scheduleItem) {
        long timeAsLocal = time - TimeZone.getDefault().getOffset(time);
        return timeAsLocal + scheduleItem.getTimeZone().getOffset(timeAsLocal);
    }

    private String frequencyText(ScheduleItem scheduleItem) {
        // Like the start time above, the end time is shifted into the item's time zone before
        // formatting.
        long endShifted = shiftToItemTimeZone(scheduleItem.getEndTime(), scheduleItem);
        String endTime = DateFormat.getTimeFormat(context).format(new Date(endShifted));

        long frequencyHeadwaySec = scheduleItem.getFrequencyHeadwaySec();
        // The headway in seconds is truncated to whole minutes, so 300 gives 5 and 330 also gives
        // 5.
        return context.getString(R.string.every_min_until, (int) (frequencyHeadwaySec / 60), endTime);
    }

    @Override
    public void onClick(View v) {
        // The row, the action icon and the alarm delta all send this event with the view that was
        // tapped. Receivers can read the item from its tag.
        EventBus.getDefault().post(new ViewEvents.ViewDetached(v));
    }

    @Override
    public boolean onLongClick(View v) {
        EventBus.getDefault().post(new ViewEvents.ViewAttached(v));
        // Returning true consumes the long press, so the normal click does not also fire.
        return true;
    }
}
