/*
 * Shows each placemark of a NearbySimpleItems service as one row of the direction layout, with its
 * name, an optional tinted title icon and up to three of its cell's items. Every count, item and
 * position lookup reads service.getPlacemarks() on demand, so a setService call followed by its
 * notifyDataSetChanged moves all of them to the new list at once. getView stores the placemark in
 * the view's tag_id tag. isItemView compares that tag, and getPositionOf finds the item's index in
 * the current list, so the pager can match views to items after the data changes.
 */
package com.calvalio.CTPM.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.MapLayerCellInfo;
import com.calvalio.CTPM.model.cpp.MapLayerCellItem;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.util.FontUtility;
import com.calvalio.CTPM.util.NumberFormatUtils;
import com.calvalio.CTPM.util.RouteImageUtility;

import java.util.List;

/**
 * Pager adapter over the placemarks of a sharing system, such as its nearby bike stations. Each
 * page is a direction row showing the placemark's name and the values of its cell, for example
 * "7 bikes"; with details shown, up to two more values follow.
 */
public class PlacemarkAdapter extends WeightedListAdapter implements ServiceConsumer<NearbySimpleItems> {
    /**
     * The only data source; no copy of the placemark list is kept here.
     */
    private NearbySimpleItems service;
    /**
     * Gates items 1 and 2 of the cell; item 0 is shown whenever it exists.
     */
    private boolean showDetails;

    public PlacemarkAdapter(NearbySimpleItems service, boolean showDetails) {
        super();
        this.service = service;
        this.showDetails = showDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        // position must be below getCount(); List.get throws otherwise.
        MapLayerPlacemark placemark = service.getPlacemarks().get(position);
        DirectionAdapter.ViewHolder holder;

        // A recycled view from this adapter already carries its holder in tag_direction, so only
        // new views are inflated and wrapped.
        if (convertView != null) {
            holder = (DirectionAdapter.ViewHolder) convertView.getTag(R.id.tag_direction);
        } else {
            convertView = LayoutInflater.from(context).inflate(R.layout.route_direction, parent, false);
            holder = new DirectionAdapter.ViewHolder(convertView);
            convertView.setTag(R.id.tag_direction, holder);
        }
        // isItemView reads the placemark back from this tag.
        convertView.setTag(R.id.tag_id, placemark);

        int textColor = service.getTextColor();
        holder.routeName.setTextColor(textColor);
        holder.routeName.setText(placemark.getName());
        // A placemark has only a name, so the second text line of the direction row is hidden.
        holder.stopName.setVisibility(View.GONE);

        MapLayerCellInfo cellInfo = placemark.getCellInfo();
        // The arrow view doubles as the title icon and is tinted with the same text color as the
        // name.
        if (cellInfo != null && !NumberFormatUtils.isEmpty(cellInfo.getTitleIcon())) {
            holder.arrow.setColorFilter(textColor);
            holder.arrow.setVisibility(View.VISIBLE);
            RouteImageUtility.loadImageInto(context, cellInfo.getTitleIcon(), RouteImageUtility.RouteImageType.VERY_SMALL, holder.arrow);
        } else {
            // Hiding it explicitly matters because a recycled row may still show the previous
            // placemark's icon.
            holder.arrow.setVisibility(View.GONE);
        }

        // Placemarks have no departures, so the departure-only views stay hidden.
        holder.routeDown.setVisibility(View.GONE);
        holder.noService.setVisibility(View.GONE);
        holder.min.setVisibility(View.GONE);
        holder.nextRealTime.setVisibility(View.GONE);
        holder.followingRTImage.setVisibility(View.GONE);
        holder.thirdRTImage.setVisibility(View.GONE);
        // minuteHolder contains the views of item 0, which is the only item with a separate unit
        // view.
        holder.minuteHolder.setVisibility(View.VISIBLE);

        // With no cell info the list is null, and each bindItem call below then hides its views.
        List<MapLayerCellItem> items = cellInfo != null ? cellInfo.getItems() : null;
        // For example, value "7" and unit "bikes" go to nextDeparture and minutes as two separate
        // views.
        bindItem(holder.nextDeparture, holder.minutes, items, 0, textColor, context, true);
        // Items 1 and 2 pass no unit view, so their unit is appended to the value in a smaller
        // size.
        bindItem(holder.followingDeparture, null, items, 1, textColor, context, showDetails);
        bindItem(holder.thirdDeparture, null, items, 2, textColor, context, showDetails);

        return convertView;
    }

    /**
     * Shows item index of the cell: its value in valueView, and its unit in unitView, or after
     * the value in a smaller size when there is no unit view. Hidden when absent or not shown.
     */
    private void bindItem(TextView valueView, TextView unitView, List<MapLayerCellItem> items, int index, int textColor,
                          Context context, boolean shown) {
        // For a list of two items, index 2 takes this branch. Both views are hidden so that a
        // recycled row keeps no old value.
        if (!shown || items == null || items.size() <= index) {
            valueView.setVisibility(View.GONE);
            if (unitView != null) {
                unitView.setVisibility(View.GONE);
            }
            return;
        }

        MapLayerCellItem item = items.get(index);
        // Null value or unit become empty strings, so the length checks and concatenation below
        // never see null.
        String value = item.getValue() == null ? "" : item.getValue();
        String unit = item.getUnit() == null ? "" : item.getUnit();

        valueView.setTextColor(textColor);
        valueView.setTypeface(FontUtility.getTypeface(context));
        valueView.setVisibility(View.VISIBLE);
        if (unitView != null) {
            valueView.setText(value);
            unitView.setTextColor(textColor);
            unitView.setText(unit);
            // An empty unit hides the unit view instead of leaving a blank gap.
            unitView.setVisibility(unit.length() > 0 ? View.VISIBLE : View.GONE);
        } else if (unit.length() > 0) {
            // For value "3" and unit "docks" the text is "3 docks". The span runs from 1 to 7,
            // covering the space and the unit.
            SpannableString text = new SpannableString(value + " " + unit);
            int smallSize = context.getResources().getDimensionPixelSize(R.dimen.small);
            text.setSpan(new AbsoluteSizeSpan(smallSize), value.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            valueView.setText(text);
        } else {
            valueView.setText(value);
        }
    }

    @Override
    public int getCount() {
        return service.getPlacemarks().size();
    }

    @Override
    public Object getItem(int position) {
        return service.getPlacemarks().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever the placemark list changes.
        return position;
    }

    @Override
    public int getPositionOf(Object item) {
        // indexOf matches with equals, so an equal placemark in a new list still finds its
        // position; an object of any other type counts as not found.
        int index = item instanceof MapLayerPlacemark ? service.getPlacemarks().indexOf(item) : -1;
        // -2 marks an item that is no longer among the placemarks.
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public boolean isItemView(View view, Object object) {
        // A view that getView never bound has no tag_id and matches nothing.
        Object placemark = view.getTag(R.id.tag_id);
        return placemark != null && placemark.equals(object);
    }

    @Override
    public void setService(NearbySimpleItems service) {
        this.service = service;
        notifyDataSetChanged();
    }
}
