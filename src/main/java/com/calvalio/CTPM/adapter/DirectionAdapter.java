/*
 * Lists the directions of one transit service, one row per RouteDirection, each with a headsign,
 * an icon and up to three upcoming departures. getView reuses or inflates a route_direction row
 * and styles the headsign area differently for Uber directions and stop-based ones. It then calls
 * bindMinutes, which fills the time area and hands off to bindFollowingDepartures for the second
 * and third departures, each formatted by formatDeparture. The context field is captured in
 * getView and read by all these helpers, so they only work after a row has gone through getView.
 * The service and the showDepartures flag are shared by every row, and setService and
 * setShowDepartures replace them and refresh the list.
 */
package com.calvalio.CTPM.adapter;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.ui.RealTimeSymbol;
import com.calvalio.CTPM.ui.drawables.SurgeBadgeDrawable;
import com.calvalio.CTPM.ui.span.RoundedBackgroundSpan;
import com.calvalio.CTPM.util.DimensionUtils;
import com.calvalio.CTPM.util.FontUtility;
import com.calvalio.CTPM.util.RouteImageUtility;
import com.calvalio.CTPM.util.ViewBackgroundUtil;

import java.util.List;

public class DirectionAdapter<T extends NearbyService & NearbyService.DirectionedService> extends WeightedListAdapter implements ServiceConsumer<T> {
    /**
     * Row counts and lookups read getDirections() live on each call, so they always follow the
     * service most recently set.
     */
    private T service;
    private boolean showDepartures;
    /**
     * Set from the parent view on every getView call, and null until the first row is bound.
     */
    private Context context;


    public DirectionAdapter(T service, boolean showDepartures) {
        super();
        this.service = service;
        this.showDepartures = showDepartures;
    }

    @Override
    @SuppressLint("ViewTag")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Refreshed on each bind because bindMinutes, bindFollowingDepartures and formatDeparture
        // read this field instead of taking a context argument.
        context = parent.getContext();
        RouteDirection direction = service.getDirections().get(position);

        if (convertView != null) {
            // The holder is stored under the tag_direction key rather than the plain tag, and
            // isItemView reads it back from the same key.
            holder = (ViewHolder) convertView.getTag(R.id.tag_direction);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.route_direction, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(R.id.tag_direction, holder);
        }

        // A recycled holder gets the current direction here. The bind helpers and isItemView all
        // read the direction from the holder.
        holder.direction = direction;
        setStyledText(holder.routeName, direction.getHeadsign(), service);
        holder.arrow.setColorFilter(service.getTextColor());
        int padding = (int) DimensionUtils.dpToPx(2, context);
        // routeName's parent is cast to LinearLayout and its params to LinearLayout.LayoutParams,
        // so the layout must nest routeName in a LinearLayout that itself sits inside a
        // LinearLayout. The params are changed in place below.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ((LinearLayout) holder.routeName.getParent()).getLayoutParams();

        // Each property set in one branch is reset in the other, because a recycled row may last
        // have shown the other kind of direction.
        if (direction.isUberDirection()) {
            holder.routeName.setTypeface(Typeface.DEFAULT);
            holder.routeName.setPadding(padding, 0, padding, 0);
            holder.arrow.setImageResource(R.drawable.uber_car);
            // With padding at 2 dp, this gives a top margin of -2 dp and a bottom margin of +2 dp,
            // shifting the name's container up by 2 dp.
            layoutParams.setMargins(0, -padding, 0, padding);
            // A surge above 1.0, such as 1.5, adds a badge to the right of the name. A surge of
            // 1.0 or less clears any badge left from an earlier bind.
            if (direction.getSurge() > 1.0) {
                SurgeBadgeDrawable surgeDrawable = new SurgeBadgeDrawable(context, direction.getSurge());
                holder.routeName.setCompoundDrawablesWithIntrinsicBounds(null, null, surgeDrawable, null);
            } else {
                holder.routeName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            holder.stopName.setVisibility(View.GONE);
            // The arrow first gets the uber_car drawable and is then handed to RouteImageUtility
            // to load the direction's image at VERY_SMALL size.
            RouteImageUtility.loadImageInto(context, direction.getImage(), RouteImageUtility.RouteImageType.VERY_SMALL, holder.arrow);
        } else {
            holder.routeName.setTypeface(Typeface.DEFAULT_BOLD);
            // Text size is reset only in this branch, read in pixels from the content_big
            // dimension.
            holder.routeName.setTextSize(TypedValue.COMPLEX_UNIT_PX, convertView.getContext().getResources().getDimension(R.dimen.content_big));
            holder.routeName.setPadding(0, 0, 0, 0);
            layoutParams.setMargins(0, 0, 0, 0);

            // Without a stop, the stop line is hidden and the arrow image is left as it was.
            if (direction.getStop() != null) {
                holder.arrow.setImageResource(R.drawable.direction_arrow);
                setStyledText(holder.stopName, context.getString(R.string.stop_name, direction.getStop().getName()), service);
                holder.stopName.setVisibility(View.VISIBLE);
            } else {
                holder.stopName.setVisibility(View.GONE);
            }

        }

        // The LayoutTransition settings are skipped below API 16. Otherwise they are reapplied on
        // every bind: 150 ms duration and FastOutSlowIn easing for appearing, disappearing and
        // changing views.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            LayoutTransition t = holder.minuteHolder.getLayoutTransition();
            t.enableTransitionType(LayoutTransition.APPEARING);
            t.enableTransitionType(LayoutTransition.DISAPPEARING);
            t.setDuration(150);
            t.setInterpolator(LayoutTransition.CHANGING, new android.support.v4.view.animation.FastOutSlowInInterpolator());
            t.setInterpolator(LayoutTransition.APPEARING, new android.support.v4.view.animation.FastOutSlowInInterpolator());
            t.setInterpolator(LayoutTransition.DISAPPEARING, new android.support.v4.view.animation.FastOutSlowInInterpolator());
        }

        bindMinutes(holder);
        // Hides the whole row, including its child views, from accessibility services.
        ViewCompat.setImportantForAccessibility(convertView, ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        return convertView;
    }

    /**
     * The refresh rebinds the rows, so bindFollowingDepartures checks the new flag.
     */
    public void setShowDepartures(boolean showDepartures) {
        this.showDepartures = showDepartures;
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return service.getDirections().size();
    }

    @Override
    public Object getItem(int position) {
        return service.getDirections().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so an item's id changes whenever the directions list is
        // reordered.
        return position;
    }

    @Override
    public int getPositionOf(Object item) {
        int index;
        if (item instanceof RouteDirection) {
            // indexOf matches with equals, so the first equal direction in the list supplies the
            // index.
            index = service.getDirections().indexOf(item);
            // -2 marks an item that is not among the directions
            if (index == -1)
                index = -2;
        } else {
            index = -2;
        }
        return index;
    }

    @Override
    public boolean isItemView(View view, Object object) {
        // Assumes view was produced by getView, which stored a ViewHolder under tag_direction. The
        // match uses the direction's equals.
        return ((ViewHolder)view.getTag(R.id.tag_direction)).direction.equals(object);
    }

    /**
     * Holds one row's views, filled by ButterKnife.bind, plus the direction most recently bound
     * into the row.
     */
    static class ViewHolder {
        @BindView(R.id.route_direction_img)
        ImageView arrow;
        @BindView(R.id.route_name)
        TextView routeName;
        @BindView(R.id.route_stop_name)
        TextView stopName;
        @BindView(R.id.route_no_service)
        ImageView noService;
        @BindView(R.id.route_time_min)
        TextView min;
        @BindView(R.id.route_minutes)
        TextView minutes;
        @BindView(R.id.route_time)
        TextView nextDeparture;
        @BindView(R.id.route_time_2)
        TextView followingDeparture;
        @BindView(R.id.route_time_3)
        TextView thirdDeparture;
        @BindView(R.id.route_realtime_symbol)
        RealTimeSymbol nextRealTime;
        @BindView(R.id.route_realtime_symbol_2)
        RealTimeSymbol followingRTImage;
        @BindView(R.id.route_realtime_symbol_3)
        RealTimeSymbol thirdRTImage;
        @BindView(R.id.minute_container_layout)
        RelativeLayout minuteHolder;
        @BindView(R.id.route_alert_down)
        ImageView routeDown;
        RouteDirection direction;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Slots 2 and 3 are shown only when all of these hold: the direction is not Uber,
     * showDepartures is on, the first time has no "<", and the direction is not marked last.
     * Otherwise every extra slot is hidden and the full minutes label returns.
     */
    public void bindFollowingDepartures(ViewHolder holder, boolean isLessThan) {
        if (!holder.direction.isUberDirection() && showDepartures && !isLessThan && !(holder.direction.isLast())) {
            // With two or more departures, the short unit label min replaces minutes. For
            // departures ["4","12","30"], slot 2 gets formatDeparture(list, 1), which is "12"
            // followed by the abbreviated plural unit.
            if (holder.direction.getNextDepartures().size() > 1) {
                holder.min.setVisibility(View.VISIBLE);
                holder.minutes.setVisibility(View.GONE);
                setStyledText(holder.min, context.getString(R.string.multiple_abbreviated_minute), service);

                SpannableString followingText = formatDeparture(holder.direction.getNextDepartures(), 1);
                setStyledText(holder.followingDeparture, followingText, service);
                holder.followingDeparture.setVisibility(View.VISIBLE);

                // formatDeparture returns null when the entry does not parse. The text view then
                // stays visible with empty text, while the real-time symbol is hidden.
                if (followingText != null && holder.direction.isRealTime(1)) {
                    holder.followingRTImage.setVisibility(View.VISIBLE);
                    holder.followingRTImage.setColor(service.getTextColor());
                    // The symbol is frozen when the departure is not crowd-sourced, the same rule
                    // used for the first departure.
                    holder.followingRTImage.setFrozen(!holder.direction.isCrowdSourced(1));
                } else {
                    holder.followingRTImage.setVisibility(View.GONE);
                }
            } else {
                // With a single departure, slot 2 and its symbol are hidden and the long minutes
                // label is restored.
                holder.minutes.setVisibility(View.VISIBLE);
                holder.min.setVisibility(View.GONE);
                holder.followingDeparture.setVisibility(View.GONE);
                holder.followingRTImage.setVisibility(View.GONE);
            }

            // Slot 3 needs a third entry. With exactly three entries, index 2 is the final one, so
            // formatDeparture labels it with the last string instead of a unit, giving "30" plus
            // last.
            if (holder.direction.getNextDepartures().size() > 2) {
                SpannableString thirdText = formatDeparture(holder.direction.getNextDepartures(), 2);
                setStyledText(holder.thirdDeparture, thirdText, service);
                holder.thirdDeparture.setVisibility(View.VISIBLE);

                if (thirdText != null && holder.direction.isRealTime(2)) {
                    holder.thirdRTImage.setVisibility(View.VISIBLE);
                    holder.thirdRTImage.setColor(service.getTextColor());
                    holder.thirdRTImage.setFrozen(!holder.direction.isCrowdSourced(2));
                } else {
                    holder.thirdRTImage.setVisibility(View.GONE);
                }
            } else {
                holder.thirdDeparture.setVisibility(View.GONE);
                holder.thirdRTImage.setVisibility(View.GONE);
            }
        } else {
            holder.minutes.setVisibility(View.VISIBLE);
            holder.min.setVisibility(View.GONE);
            holder.followingDeparture.setVisibility(View.GONE);
            holder.thirdDeparture.setVisibility(View.GONE);
            holder.followingRTImage.setVisibility(View.GONE);
            holder.thirdRTImage.setVisibility(View.GONE);
        }

    }

    /**
     * Puts the time area in one of three states: a downtime alert icon (only for a NearbyRoute
     * with downtime alerts), a no-service icon when minutes is "-", or the first departure with
     * its unit label. In the third state the remaining slots are passed on to
     * bindFollowingDepartures.
     */
    private void bindMinutes(ViewHolder holder) {
        if (service instanceof NearbyRoute && ((NearbyRoute) service).isDowntimeAlerts()) {
            holder.routeDown.setColorFilter(service.getTextColor());
            holder.routeDown.setVisibility(View.VISIBLE);
            holder.minuteHolder.setVisibility(View.GONE);
        } else {
            holder.routeDown.setVisibility(View.GONE);
            holder.minuteHolder.setVisibility(View.VISIBLE);

            // A "-" value hides every time view, including the following slots, and
            // bindFollowingDepartures is not called in this case.
            if ("-".equals(holder.direction.getMinutes())) {
                holder.noService.setColorFilter(service.getTextColor());
                holder.noService.setVisibility(View.VISIBLE);
                holder.nextDeparture.setVisibility(View.GONE);
                holder.min.setVisibility(View.GONE);
                holder.nextRealTime.setVisibility(View.GONE);
                holder.followingRTImage.setVisibility(View.GONE);
                holder.thirdRTImage.setVisibility(View.GONE);
                holder.minutes.setVisibility(View.GONE);
                holder.followingDeparture.setVisibility(View.GONE);
                holder.thirdDeparture.setVisibility(View.GONE);
            } else {
                holder.noService.setVisibility(View.GONE);
                holder.nextDeparture.setVisibility(View.VISIBLE);

                if (holder.direction.isRealTime(0)) {
                    holder.nextRealTime.setVisibility(View.VISIBLE);
                    holder.nextRealTime.setColor(service.getTextColor());
                    holder.nextRealTime.setFrozen(!holder.direction.isCrowdSourced(0));
                } else {
                    holder.nextRealTime.setVisibility(View.GONE);
                }

                // The raw minutes string is what gets displayed. The parsing below only picks the
                // unit label and the "<" flag.
                SpannableString minutesText = new SpannableString(holder.direction.getMinutes());
                int minutes;
                boolean isLessThan = false;

                try {
                    // Example: for "<1" the index is 0, so the large-size span covers the "<"
                    // character (0 to 1), and the rest, "1", parses to 1.
                    isLessThan = holder.direction.getMinutes().indexOf("<") != -1;
                    if (isLessThan) {
                        int largeSize = context.getResources().getDimensionPixelSize(R.dimen.large);
                        int index = holder.direction.getMinutes().indexOf("<");
                        minutesText.setSpan(new AbsoluteSizeSpan(largeSize), index, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        minutes = (int) Math.floor(Double.parseDouble(holder.direction.getMinutes().substring(index + 1)));
                    } else {
                        // Decimal values are floored, so "2.7" gives 2. Anything unparsable, such
                        // as an empty string, lands in the catch and counts as 0.
                        minutes = (int) Math.floor(Double.parseDouble(holder.direction.getMinutes()));
                    }
                } catch (NumberFormatException ex) {
                    minutes = 0;
                }

                setStyledText(holder.nextDeparture, minutesText, service);

                int minutesRes;
                // 1 picks the singular label, anything above 1 the plural, and 0 or a negative
                // value the zero label.
                if (minutes == 1)
                    minutesRes = R.string.one_minute;
                else if (minutes > 1)
                    minutesRes = R.string.multiple_minute;
                else
                    minutesRes = R.string.zero_minute;

                String text = context.getString(minutesRes);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.minutes.getLayoutParams();
                // For a last departure that is not Uber, the unit label is replaced by the last
                // string, with a top margin of last_margin and a background tinted in the service
                // text color. The other branch restores the minute margin and removes any
                // background left on a recycled row.
                if (holder.direction.isLast() && !holder.direction.isUberDirection()) {
                    setStyledText(holder.minutes, context.getString(R.string.last), service);
                    layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.last_margin);
                    ViewBackgroundUtil.tintBackground(holder.minutes, service.getTextColor());
                } else {
                    setStyledText(holder.minutes, text, service);
                    layoutParams.topMargin = context.getResources().getDimensionPixelSize(R.dimen.minute_margin);
                    holder.minutes.setBackgroundResource(0);
                }
                // isLessThan is passed on so that a "<" first time suppresses the following slots.
                bindFollowingDepartures(holder, isLessThan);
            }
        }
    }


    /**
     * Turns the departure at index into a styled string, or returns null when the entry is not an
     * integer. Minutes above 60 are split into hours and remainder: 135 becomes "2", the trimmed
     * hours abbreviation, then "15". The unit label still follows the total minutes, so 135 takes
     * the plural. When index is the list's final entry, the last string replaces the unit.
     */
    private SpannableString formatDeparture(List<String> departures, int index) {
        try {
            int contentSize = context.getResources().getDimensionPixelSize(R.dimen.content);
            int smallSize = context.getResources().getDimensionPixelSize(R.dimen.small);
            // hasNext is false when index is the final entry, for example size 3 with index 2.
            boolean hasNext = departures.size() > (index + 1);
            int minutes = Integer.parseInt(departures.get(index));
            String minutesText = minutes + "";
            String hoursAbbreviation = context.getString(R.string.hours_abbreviation).trim();
            // Exactly 60 stays "60"; only values above 60 are split into hours.
            if (minutes > 60) {
                int hours = minutes / 60;
                minutesText = hours + " " + hoursAbbreviation + " " + minutes % 60;
            }

            int minutesRes;
            // 0 picks the zero label, while 1 and any negative value fall through to the singular
            // label.
            if (minutes > 1)
                minutesRes = R.string.multiple_abbreviated_minute;
            else if (minutes == 0)
                minutesRes = R.string.zero_abbreviated_minute;
            else
                minutesRes = R.string.one_abbreviated_minute;

            SpannableString text = hasNext ? new SpannableString(minutesText + " " + context.getString(minutesRes)) : new SpannableString(minutesText + " " + context.getString(R.string.last));
            // The number part, up to minutesText.length(), uses the content size. The hours
            // abbreviation inside it is then shrunk to the small size.
            text.setSpan(new AbsoluteSizeSpan(contentSize), 0, minutesText.length(), 0);
            if (minutes > 60) {
                int index2 = minutesText.indexOf(hoursAbbreviation);
                text.setSpan(new AbsoluteSizeSpan(smallSize), index2, (index2 + hoursAbbreviation.length()), 0);
            }

            // The rounded background span starts one character past the number, skipping the
            // separating space, so it covers only the last label. It is built from the service's
            // text color and color, with 3 dp padding and a 2 dp radius.
            if (!hasNext) {
                int padding = (int) DimensionUtils.dpToPx(3, context);
                int radius = (int) DimensionUtils.dpToPx(2, context);
                text.setSpan(new RoundedBackgroundSpan(service.getTextColor(), service.getColor(), padding, radius), minutesText.length() + 1, text.length(), 0);
            }

            return text;
        } catch (NumberFormatException ex) {
            // Parse failures are logged only in debug builds; callers treat the null result as an
            // unparsed entry.
            if (TransitActivity.debugBuild)
                Log.e("Transit", "Cannot parse minutes", ex);
            return null;
        }
    }

    /**
     * Sets the service text color and the text. The FontUtility typeface is applied only to the
     * route_number, route_branch and route_time ids, which in this adapter means the
     * first-departure view; other views keep their current typeface.
     */
    private void setStyledText(TextView view, CharSequence text, NearbyService service) {
        view.setTextColor(service.getTextColor());
        view.setText(text);

        switch (view.getId()) {
            case R.id.route_number:
            case R.id.route_branch:
            case R.id.route_time:
                view.setTypeface(FontUtility.getTypeface(view.getContext()));
                break;
        }
    }

    @Override
    public void setService(NearbyService service) {
        // The cast to T is unchecked at runtime, so the service must also implement
        // DirectionedService; otherwise the next getDirections call throws ClassCastException.
        this.service = (T) service;
        notifyDataSetChanged();
    }
}
