/*
 * Shows NearbyRoute rows in a ListView on the watch. addServices filters routes out of a service
 * array and appends them. getView binds each row through a ViewHolder kept as the row's tag. The
 * row's direction view also carries its position under tag_route, so getDirection can map a tap
 * back to a route. notifyInitialLoad turns on a one-time slide-in for each position as it is first
 * bound. reset, and the recycler listener installed by attachTo, put rows back to their resting
 * state. attachTo must be called for the recycling cleanup and the on-screen delay offset; without
 * it, delays count from position 0.
 */
package com.calvalio.CTPM.adapter;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvalio.CTPM.NearbyActivity;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.RouteDirection;
import com.calvalio.CTPM.util.RouteBitmapCache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Nearby lines on the watch: one row per route with its badge, the current direction's headsign
 * and the next departure. Tapping the direction part of a row goes to the activity's
 * routeDirectionClickListener, which asks the handheld to switch to the next direction.
 */
public class WearableRoutesAdapter extends ArrayAdapter<NearbyRoute> {

    /**
     * Example: with the first visible row at position 0, row 3 starts after 3 × 60 = 180 ms and is
     * in place at 180 + 250 = 430 ms.
     */
    private static final long ROW_ANIMATION_DURATION_MS = 250;
    private static final long ROW_ANIMATION_DELAY_MS = 60;

    private final NearbyActivity activity;
    /**
     * Null until attachTo. animateIn and reset then fall back to no offset and no sweep.
     */
    private ListView listView;
    /**
     * True from notifyInitialLoad until reset: each row slides in once, the first time it is
     * shown, with a delay that grows with its position.
     */
    private boolean initialLoad = false;
    /**
     * Positions already animated in the current initial load. A position found here is bound
     * without animating and without clearing, so a slide-in that is running is left to finish.
     */
    private final HashSet<Integer> animatedPositions = new HashSet<>();

    public WearableRoutesAdapter(NearbyActivity activity) {
        // Starts empty. The given ArrayList becomes the backing list that add and addAll change.
        super(activity, R.layout.cell_wear_route, new ArrayList<NearbyRoute>());
        this.activity = activity;
    }

    /**
     * Adds the routes among the services; null slots and other kinds of service are skipped.
     *
     * @return the number of routes added
     */
    public int addServices(NearbyService[] services) {
        if (services == null)
            return 0;

        List<NearbyRoute> routes = new ArrayList<>();
        for (NearbyService service : services) {
            if (service instanceof NearbyRoute)
                routes.add((NearbyRoute) service);
        }
        // Routes are appended after those already held and nothing is cleared, so passing the same
        // array twice lists its routes twice.
        addAll(routes);
        return routes.size();
    }

    /**
     * Must be called with the list this adapter is set on; recycled rows then lose any running
     * slide-in animation.
     */
    public void attachTo(ListView listView) {
        this.listView = listView;
        // Replaces any recycler listener already set on the list.
        listView.setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                clearAnimation(view);
            }
        });
    }

    /**
     * Starts the slide-in of the rows that are shown next.
     */
    public void notifyInitialLoad() {
        initialLoad = true;
        animatedPositions.clear();
        // Rebinds the visible rows, so they animate at once with their staggered delays.
        notifyDataSetChanged();
    }

    /**
     * Stops the initial load effect and shows every attached row as it is.
     */
    public void reset() {
        initialLoad = false;
        animatedPositions.clear();
        if (listView != null) {
            // Only rows that are attached now are swept. Rows bound later pass through getView,
            // which clears them because initialLoad is now false.
            for (int i = 0; i < listView.getChildCount(); i++)
                clearAnimation(listView.getChildAt(i));
        }
    }

    /**
     * @return the direction index to switch to when the given view, the direction part of a row,
     * is tapped: the one after the route's current direction. -1 when the view belongs to no row
     * or the route has a single direction.
     */
    public int getDirection(View view) {
        Object tag = view.getTag(R.id.tag_route);
        // A view that bindRoute has not tagged gives null here.
        if (!(tag instanceof Integer))
            return -1;

        int position = (Integer) tag;
        // The tag is the position at the last bind. It is checked because the list may have shrunk
        // since.
        if (position < 0 || position >= getCount())
            return -1;

        NearbyRoute route = getItem(position);
        List<RouteDirection> directions = route.getDirections();
        if (directions == null || directions.size() < 2)
            return -1;

        // Example: with 3 directions and current index 2, (2 + 1) % 3 = 0, which wraps to the
        // first direction.
        return (route.getCurrentDirectionIndex() + 1) % directions.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView != null) {
            // The holder sits in the row's unkeyed tag, while tag_route sits under a key on the
            // direction child, so the two never overwrite each other.
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.cell_wear_route, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }

        NearbyRoute route = getItem(position);
        bindRoute(holder, route, position);

        // The first bind of a position during an initial load animates it. Later binds of that
        // position during the same load change nothing.
        if (initialLoad && !animatedPositions.contains(position)) {
            animatedPositions.add(position);
            animateIn(convertView, position);
        } else if (!initialLoad) {
            clearAnimation(convertView);
        }

        return convertView;
    }

    private void bindRoute(ViewHolder holder, NearbyRoute route, int position) {
        // The badge is the handheld's left route image when it sent one, otherwise the short name
        // on the route colour.
        Bitmap image = RouteBitmapCache.getBitmap(route.getImageLeft());
        // A null bitmap means the cache has none for the route's left image, and the text badge is
        // used instead.
        if (image != null) {
            holder.image.setImageBitmap(image);
            holder.image.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.GONE);
        } else {
            // Clears the bitmap a reused row may still hold.
            holder.image.setImageDrawable(null);
            holder.image.setVisibility(View.GONE);
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(route.getShortName());
            holder.name.setTextColor(route.getTextColor());
            // A new oval is made on every bind, so each row has its own drawable in its own route
            // colour.
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            badge.setColor(route.getColor());
            holder.name.setBackground(badge);
        }

        RouteDirection direction = route.getCurrentDirection();
        // Without a current direction both texts are set to null, so a reused row does not keep
        // another route's values.
        holder.headsign.setText(direction != null ? direction.getHeadsign() : null);
        holder.minutes.setText(direction != null ? direction.getMinutes() : null);

        // The position, not the route, is stored, so getDirection reads the route held at that
        // position when the tap happens.
        holder.direction.setTag(R.id.tag_route, position);
        holder.direction.setOnClickListener(activity.routeDirectionClickListener);
    }

    private void animateIn(View view, int position) {
        // Only rows on screen get a delay, so a row scrolled to later still appears at once.
        int firstVisible = listView != null ? Math.max(0, listView.getFirstVisiblePosition() - listView.getHeaderViewsCount()) : 0;
        long delay = Math.max(0, position - firstVisible) * ROW_ANIMATION_DELAY_MS;

        // Cancels any earlier animation before the start values are set, so it cannot overwrite
        // them.
        view.animate().cancel();
        view.setAlpha(0f);
        // The row starts 24 dp below its place, converted with the screen density; at density 2
        // that is 48 px.
        view.setTranslationY(view.getResources().getDisplayMetrics().density * 24);
        // The ViewPropertyAnimator starts on its own after the delay; no start call is needed.
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(ROW_ANIMATION_DURATION_MS)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * Puts the row back to its resting state: fully opaque and not shifted.
     */
    private static void clearAnimation(View view) {
        view.animate().cancel();
        view.setAlpha(1f);
        view.setTranslationY(0f);
    }

    /**
     * Caches the row's child views so a reused row skips the lookups by id.
     */
    static class ViewHolder {
        final ImageView image;
        final TextView name;
        final View direction;
        final TextView headsign;
        final TextView minutes;

        ViewHolder(View view) {
            image = view.findViewById(R.id.wear_route_image);
            name = view.findViewById(R.id.wear_route_name);
            direction = view.findViewById(R.id.wear_route_direction);
            headsign = view.findViewById(R.id.wear_route_headsign);
            minutes = view.findViewById(R.id.wear_route_minutes);
        }
    }
}
