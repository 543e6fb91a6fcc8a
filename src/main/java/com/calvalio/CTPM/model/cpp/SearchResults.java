/*
 * Holds the pieces of a place search (nearby routes, favorites, recents, stops, and optionally a
 * current location, calendar events, contacts, a clipboard entry and search hits) and flattens
 * them into one ordered suggestion list. Callers fill it through the four-array constructor and
 * the setters, then call getSuggestions. That method emits the sections in a fixed order, and each
 * section's TITLE placemark appears only under the conditions checked there. setCurrentLocation
 * reads favorites, so it should run after they are set.
 */
package com.calvalio.CTPM.model.cpp;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.model.RoutePlacemark;
import com.calvalio.CTPM.util.DistanceUtils;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class SearchResults {
    private Placemark currentLocation;
    private NearbyRoute[] routes;
    private Placemark[] favorites;
    private Placemark[] recents;
    private Placemark[] stops;

    private List<Placemark> events;

    private List<Placemark> contacts;

    private Placemark clipboard;

    private List<Placemark> googles;

    private boolean canChooseOnMap;

    public SearchResults() {
        // empty
    }

    /**
     * The arrays are kept by reference, so the changes that setCurrentLocation and getSuggestions
     * make to favorite and stop elements reach the caller's objects.
     */
    public SearchResults(NearbyRoute[] routes, Placemark[] favorites, Placemark[] recents, Placemark[] stops) {
        this.routes = routes;
        this.favorites = favorites;
        this.recents = recents;
        this.stops = stops;
    }

    // When the location is close to a favorite, that favorite is marked as the real location instead
    public void setCurrentLocation(Placemark currentLocation, Context context) {
        // currentLocation must be non-null because its LatLng is read before any check.
        LatLng latLng = currentLocation.getLatLng();

        if (this.favorites != null) {
            // One-element output buffer handed to DistanceUtils.distanceBetween; the method
            // compares the returned value against 150.
            float[] distance = new float[1];
            for (Placemark f : this.favorites) {
                // The first favorite within range wins, and later favorites are not examined.
                if (DistanceUtils.distanceBetween(f.getLatLng(), latLng, distance) < 150) {
                    String locationName = f.getFavoriteName();
                    // If the favorite's subtitle at this position already equals its name, no
                    // relabel happens.
                    if (f.getSubtitle(latLng).equals(f.getFavoriteName())) {
                        locationName = null;
                    }
                    if (!NumberFormatUtils.isEmpty(locationName)) {
                        // Skips the prefix when the name already contains the your-location text,
                        // so it is never doubled; for example, a favorite named "Home" becomes
                        // "<your_location> (Home)".
                        if (!f.getFavoriteName().contains(context.getString(R.string.your_location))) {
                            f.setCurrentFavoriteName(context.getString(R.string.your_location) + " (" + locationName + ")");
                        }
                    }
                    // The matched favorite is flagged REAL, and the early return leaves
                    // this.currentLocation unchanged, so the favorite represents the location in
                    // the list instead of a separate entry.
                    f.setLocationType(Placemark.LocationType.REAL);
                    return;
                }
            }
        }

        // Reached only when favorites is null or no favorite is close enough.
        this.currentLocation = currentLocation;
    }

    public void setEvents(List<Placemark> events) {
        this.events = events;
    }

    public void setContacts(List<Placemark> contacts) {
        this.contacts = contacts;
    }

    public void setClipboard(Placemark clipboard) {
        this.clipboard = clipboard;
    }

    public void setGoogles(List<Placemark> googles) {
        this.googles = googles;
    }

    public void setCanChooseOnMap(boolean canChooseOnMap) {
        this.canChooseOnMap = canChooseOnMap;
    }

    /**
     * Wraps every route with no cap, unlike getSuggestions which takes three; routes must be
     * non-null here.
     */
    public List<Placemark> getRoutePlacemarks(Context context) {
        List<Placemark> placemarks = new ArrayList<>();
        for (int i = 0; i < this.routes.length; i++) {
            placemarks.add(new RoutePlacemark(this.routes[i]));
        }
        return placemarks;
    }

    public List<Placemark> getSuggestions(Context context, boolean shouldIncludeRoute) {
        List<Placemark> placemarks = new ArrayList<>();

        if (shouldIncludeRoute) {
            if (this.routes != null && this.routes.length > 0) {
                // With 5 routes, routes 0 to 2 are added, then an ALL_ROUTE entry labelled with
                // the count 5.
                for (int i = 0; i < Math.min(3, this.routes.length); i++) {
                    placemarks.add(new RoutePlacemark(this.routes[i]));
                }
            }
            // A null routes array yields only the browse-all-lines entry; an empty array yields
            // neither route rows nor the special entry.
            if (this.routes == null || this.routes.length > 0) {
                Placemark routeSpecial = new Placemark();
                routeSpecial.setLocationType(Placemark.LocationType.ALL_ROUTE);
                if (this.routes == null) {
                    routeSpecial.setName(context.getString(R.string.browse_all_lines).toUpperCase());
                } else {
                    routeSpecial.setName(context.getString(R.string.all_matching, routes.length).toUpperCase());
                }
                placemarks.add(routeSpecial);
            }
        }

        if (this.canChooseOnMap) {
            placemarks.add(new Placemark(Placemark.LocationType.UNKNOWN, context.getString(R.string.choose_on_map)));
        }

        // The my-locations header is added if any of the three sources below will contribute a
        // row.
        if (this.currentLocation != null || this.favorites != null && this.favorites.length > 0 || this.clipboard != null) {
            placemarks.add(new Placemark(Placemark.LocationType.TITLE, context.getString(R.string.my_locations)));
        }
        if (this.currentLocation != null) {
            placemarks.add(this.currentLocation);
        }
        if (this.favorites != null && this.favorites.length > 0) {
            Collections.addAll(placemarks, this.favorites);
        }
        if (this.clipboard != null) {
            placemarks.add(this.clipboard);
        }
        if (events != null && events.size() > 0) {
            boolean hasCalendar = false;
            for (Placemark placemark : events) {
                boolean done = false;
                if (this.recents != null) {
                    for (Placemark r : this.recents) {
                        // Events whose name matches a non-null recent, ignoring case, are dropped;
                        // each event name must be non-null.
                        if (r != null && placemark.getName().equalsIgnoreCase(r.getName())) {
                            done = true;
                            break;
                        }
                    }
                }

                if (!done) {
                    // The calendar header is added lazily before the first kept event, so it is
                    // omitted when every event duplicates a recent.
                    if (!hasCalendar) {
                        placemarks.add(new Placemark(Placemark.LocationType.TITLE, context.getString(R.string.calendar)));
                        hasCalendar = true;
                    }
                    placemarks.add(placemark);
                }
            }
        }

        if (this.recents != null && this.recents.length > 0) {
            placemarks.add(new Placemark(Placemark.LocationType.TITLE, context.getString(R.string.recent)));

            // Caps recents at 8; addAll copies the subList view's elements into the result.
            int recentIndex = Math.min(8, this.recents.length);
            placemarks.addAll(Arrays.asList(this.recents).subList(0, recentIndex));
        }

        if (contacts != null && contacts.size() > 0) {
            boolean hasContact = false;
            for (Placemark placemark : contacts) {
                boolean done = false;
                if (recents != null) {
                    for (Placemark r : recents) {
                        // Same case-insensitive name match against recents as for events.
                        if (r != null && placemark.getName().equalsIgnoreCase(r.getName())) {
                            done = true;
                            break;
                        }
                    }
                }

                if (!done) {
                    // The contacts header is added lazily before the first kept contact.
                    if (!hasContact) {
                        placemarks.add(new Placemark(Placemark.LocationType.TITLE, context.getString(R.string.contacts)));
                        hasContact = true;
                    }
                    placemarks.add(placemark);
                }
            }
        }

        if (this.stops != null && this.stops.length > 0) {
            placemarks.add(new Placemark(Placemark.LocationType.TITLE, context.getString(R.string.stops_and_stations)));
            for (Placemark placemark : this.stops) {
                // Sets the flag on the shared stop objects themselves, so it persists after this
                // call.
                placemark.setStopSuggestion(true);
            }
            Collections.addAll(placemarks, this.stops);
        }

        if (googles != null && googles.size() > 0) {
            // Unlike events and contacts, this header is added before filtering, so it can appear
            // with no rows under it when every hit matches a recent.
            placemarks.add(new Placemark(Placemark.LocationType.TITLE, context.getString(R.string.search_results)));
            for (Placemark placemark : googles) {
                boolean done = false;
                if (recents != null) {
                    for (Placemark r : recents) {
                        if (r != null && placemark.getName().equalsIgnoreCase(r.getName())) {
                            done = true;
                            break;
                        }
                    }
                }

                if (!done) {
                    placemarks.add(placemark);
                }
            }
        }
        return placemarks;
    }
}
