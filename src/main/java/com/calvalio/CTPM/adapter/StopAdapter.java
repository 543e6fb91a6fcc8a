package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.Stop;
import com.calvalio.CTPM.ui.drawables.StopMarkerDrawable;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * Stops of a route or a trip, drawn along the route line. The stop the user is at (the start, or
 * else the closest stop) is the current one, and stops before it are dimmed; the selected stop is
 * highlighted when selection is shown. The closest stop carries a GO button while the user is
 * near it, unless the list is used to pick a destination.
 */
public class StopAdapter extends ArrayAdapter<Stop> {
    /**
     * Alpha of the rows before the current stop.
     */
    private static final float PASSED_ALPHA = 0.5f;

    private final boolean destinationPicker;
    private final DateFormat timeFormat;
    private NearbyRoute route;
    /**
     * -1 means none for these three positions; every check below treats a negative as unset.
     */
    private int selectedPosition = -1;
    private int startPosition = -1;
    private int closestStopPosition = -1;
    private boolean nearClosestStop;
    private boolean showSelection;
    private View.OnClickListener onClickListener;

    public StopAdapter(Context context) {
        this(context, false);
    }

    /**
     * As a destination picker the rows offer no GO button.
     */
    public StopAdapter(Context context, boolean destinationPicker) {
        super(context, 0);
        this.destinationPicker = destinationPicker;
        // Follows the device's 12/24-hour setting. One instance serves every row, so setTimeZone
        // changes them all.
        this.timeFormat = android.text.format.DateFormat.getTimeFormat(context);
    }

    public void setRoute(NearbyRoute route) {
        this.route = route;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    public void setStartPosition(int startPosition) {
        this.startPosition = startPosition;
        notifyDataSetChanged();
    }

    public void setClosestStopPosition(int closestStopPosition) {
        this.closestStopPosition = closestStopPosition;
        notifyDataSetChanged();
    }

    public void setNearClosestStop(boolean nearClosestStop) {
        this.nearClosestStop = nearClosestStop;
        notifyDataSetChanged();
    }

    public void setShowSelection(boolean showSelection) {
        this.showSelection = showSelection;
        notifyDataSetChanged();
    }

    /**
     * Departure times are shown in the route's time zone.
     */
    public void setTimeZone(TimeZone timeZone) {
        timeFormat.setTimeZone(timeZone);
        notifyDataSetChanged();
    }

    /**
     * Told when a GO button is tapped; the button's tag_announcement tag holds its stop.
     */
    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Riding mode can start from the closest stop while the user is near it.
     */
    public boolean isGoAvailable() {
        // The position is set apart from the items, so it is checked against getCount() in case it
        // points past a shorter list.
        return !destinationPicker && nearClosestStop && closestStopPosition >= 0 && closestStopPosition < getCount();
    }

    private int getCurrentPosition() {
        // The start wins over the closest stop; with both at -1 no row is dimmed.
        return startPosition >= 0 ? startPosition : closestStopPosition;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.cell_stop, parent, false);
            holder = new ViewHolder(convertView);
            // The holder owns the drawable for the life of the row; it is attached once here and
            // only updated on later binds.
            holder.marker.setImageDrawable(holder.markerDrawable);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Stop stop = getItem(position);
        int current = getCurrentPosition();

        // With no route set, the drawable keeps whatever route it was given before.
        if (route != null) {
            holder.markerDrawable.setRoute(route);
        }
        holder.markerDrawable.setFavoriteType(stop.getFavorite() != null ? stop.getFavorite().getFavoriteType() : null);
        holder.markerDrawable.setPositionWithHighlight(position, getCount(), current, selectedPosition, showSelection);

        holder.name.setText(stop.getName());
        // With current at 3, rows 0 to 2 are drawn at 0.5 alpha and row 3 onwards at full.
        float alpha = current >= 0 && position < current ? PASSED_ALPHA : 1f;
        holder.name.setAlpha(alpha);

        // A negative next departure means none, and the time line is hidden.
        if (stop.getNextDeparture() >= 0) {
            holder.time.setText(timeFormat.format(stop.getNextDeparture()));
            holder.time.setAlpha(alpha);
            holder.time.setVisibility(View.VISIBLE);
        } else {
            holder.time.setVisibility(View.GONE);
        }

        // Both branches set the tag, listener and visibility, since a recycled row may still carry
        // the GO button of the closest stop.
        if (position == closestStopPosition && isGoAvailable()) {
            holder.go.setTag(R.id.tag_announcement, stop);
            holder.go.setOnClickListener(onClickListener);
            holder.go.setVisibility(View.VISIBLE);
        } else {
            holder.go.setTag(R.id.tag_announcement, null);
            holder.go.setOnClickListener(null);
            holder.go.setVisibility(View.GONE);
        }

        return convertView;
    }

    static class ViewHolder {
        @BindView(R.id.stop_marker)
        ImageView marker;
        @BindView(R.id.stop_name)
        TextView name;
        @BindView(R.id.stop_time)
        TextView time;
        @BindView(R.id.stop_go)
        TextView go;
        final StopMarkerDrawable markerDrawable;

        ViewHolder(View view) {
            ButterKnife.bind(this, view);
            markerDrawable = new StopMarkerDrawable(view.getContext());
        }
    }
}
