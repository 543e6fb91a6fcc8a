/*
 * Reports app usage to Google Analytics and Amplitude through one shared instance. getInstance
 * creates that instance on first use, building the Analytics tracker from the caller's context. On
 * every call it also replaces the weak context reference that all string lookups, preferences and
 * permission checks go through. Event methods resolve string resources into category, action and
 * property names and send an Analytics event through trackEventWithProperties, plus an Amplitude
 * event unless the action is in an exclusion list. Dedicated methods for search suggestions,
 * favorites and alerts send their own Amplitude events with richer properties, and trackAppClose
 * also uploads a snapshot of device settings as Amplitude user properties.
 */
package com.calvalio.CTPM.util;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.data.Experiments;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.data.pbsc.PbscAccessService;
import com.calvalio.CTPM.layer.PlacemarkActionMenu;
import com.calvalio.CTPM.layer.SharingLayer;
import com.calvalio.CTPM.layer.SharingMapLayer;
import com.calvalio.CTPM.model.RoutePlacemark;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.NearbyRoute;
import com.calvalio.CTPM.model.cpp.NearbyService;
import com.calvalio.CTPM.model.cpp.NearbySimpleItems;
import com.calvalio.CTPM.model.cpp.NearbyUber;
import com.calvalio.CTPM.model.cpp.Placemark;
import com.calvalio.CTPM.model.cpp.riding.TransitRide;
import com.calvalio.CTPM.model.stats.InstalledApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsTracker {

	/**
	 * Created lazily by the synchronized getInstance, its only writer, and never reset here.
	 */
	private static StatsTracker instance;
	/**
	 * Weak, so holding the singleton does not keep the last caller's context alive. Once the
	 * referent is cleared, resolveString returns empty strings.
	 */
	private WeakReference<Context> contextRef;
	private com.google.android.gms.analytics.Tracker analyticsTracker;

	public static synchronized StatsTracker getInstance(Context context) {
		if (StatsTracker.instance == null) {
			StatsTracker.instance = new StatsTracker(context);
		}

		// Every call swaps in the caller's context, so later tracking calls use whichever context
		// called last.
		instance.contextRef = new WeakReference<>(context);
		return instance;
	}

	private StatsTracker(Context context) {
		this.analyticsTracker = com.google.android.gms.analytics.GoogleAnalytics.getInstance(context).newTracker(R.xml.analytics_tracker);
	}

	public void trackScreen(int resource) {
		// The web view screen is never reported; every other layout goes through screenName, and
		// unlisted layouts are reported as the unknown screen.
		if (resource != R.layout.screen_webview) {
			this.sendScreen(screenName(resource));
		}
	}

	public void sendScreen(String name) {
		this.analyticsTracker.setScreenName(name);
		this.analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	public void trackEvent(int eventIdRes, int actionIdRes, MapLayer mapLayer) {
		JSONObject customProperties = new JSONObject();

		try {
			// Attaches the signed-in state for this map layer as a property; the layer's name
			// becomes the label.
			boolean signedIn = PbscAccessService.getInstance(contextRef.get()).isSignedIn(mapLayer);
			customProperties.put(this.resolveString(R.string.stats_property_signed_in), signedIn);
		} catch (JSONException ignore) {
		}

		this.trackEventWithProperties(eventIdRes, actionIdRes, -1, mapLayer.getName(), customProperties);
	}

	public void trackEvent(int eventIdRes, int actionIdRes) {
		trackEventWithProperties(eventIdRes, actionIdRes, -1, null, null);
	}

	public void trackEvent(int eventIdRes, int actionIdRes, NearbyService nearbyService) {
		trackEventWithProperties(eventIdRes, actionIdRes, -1, null, buildServiceJson(nearbyService));
	}

	public void trackEvent(int eventIdRes, int actionIdRes, String label) {
		trackEventWithProperties(eventIdRes, actionIdRes, -1, label, null);
	}

	public void trackEvent(int eventIdRes, int actionIdRes, JSONObject customProperties) {
		trackEventWithProperties(eventIdRes, actionIdRes, -1, null, customProperties);
	}

	public void trackEventWithProperties(int eventIdRes, int actionIdRes, int actionArgRes, String label, JSONObject customProperties) {
		String context = resolveString(eventIdRes);
		// With an argument, the action string is formatted from actionIdRes with the integer
		// actionArgRes itself as the format argument. Every overload in this class passes -1, so
		// they resolve the plain string.
		String action = actionArgRes != -1? contextRef.get().getString(actionIdRes, actionArgRes) : resolveString(actionIdRes);

		// Analytics receives every event, including the actions excluded from Amplitude below.
		analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.EventBuilder().setCategory(context).setAction(action).setLabel(label).build());

		// Elements to exclude
		if (actionIdRes != R.string.stats_sharing_show_cell
		&&  actionIdRes != R.string.stats_trip_planner_show_uber_cell
		&&  actionIdRes != R.string.stats_sharing_switch_product
		&&  actionIdRes != R.string.stats_nearby_expand_cell
		&&  actionIdRes != R.string.stats_add_favorite
		&&  actionIdRes != R.string.stats_remove_favorite
		&&  actionIdRes != R.string.stats_alert_unsubscribe_alert
		&&  actionIdRes != R.string.stats_alert_subscribe
		&&  actionIdRes != R.string.stats_alert_subscribe_all_time
		&&  actionIdRes != R.string.stats_search_tap_search_suggestion) {

			// Actions in the exclusion list reach only Analytics here. Favorite, alert and
			// suggestion-tap actions get their Amplitude events from trackNearbyFavorite,
			// trackAlert and trackSearchSuggestion, so logging them here as well would count them
			// twice.
			try {
				// The caller's object is used directly, so the context and label keys are added to
				// it. With Android's JSONObject, putting a null label removes the label key
				// instead of storing null.
				JSONObject properties = customProperties;
				if (properties == null) {
					properties = new JSONObject();
				}

				properties.put(this.resolveString(R.string.stats_property_context), context);
				properties.put(this.resolveString(R.string.stats_property_label), label);

				com.amplitude.api.Amplitude.getInstance().logEvent(action, properties);

			} catch (JSONException ex) {

			}
		}
	}

	public void trackSearchSuggestion(Placemark placemark, Placemark from, int sourceRes) {
		String favoriteResourceName = null;
		Context context = contextRef.get();
		if (context != null) {
			int actionIdRes = -1;
			// The checks run in order and the first match wins. A favorite that is also a stop is
			// reported as a stop, with no favorite icon and the favorite flag false.
			if (placemark instanceof RoutePlacemark || placemark.getLocationType() == Placemark.LocationType.ALL_ROUTE) {
				actionIdRes = placemark.getLocationType() == Placemark.LocationType.ALL_ROUTE? R.string.stats_search_browse_all_lines : R.string.stats_property_suggestion_type_line;
			} else if (placemark.isMatchStopCode() || placemark.isStopSuggestion()) {
				actionIdRes = R.string.stats_property_suggestion_type_stop;
			} else if (placemark.getLocationType() ==  Placemark.LocationType.CLIPBOARD) {
				actionIdRes = R.string.stats_property_suggestion_type_clipboard;
			} else if (placemark.getLocationType() ==  Placemark.LocationType.CALENDAR) {
				actionIdRes = R.string.stats_property_suggestion_type_calendar;
			} else if (placemark.getLocationType() ==  Placemark.LocationType.CONTACT) {
				actionIdRes = R.string.stats_property_suggestion_type_contact;
			} else if (placemark.getLocationType() ==  Placemark.LocationType.REAL) {
				actionIdRes = R.string.stats_property_suggestion_type_current_location;
			} else if (placemark.getFavoriteType() != Placemark.FavoriteType.NONE) {
				actionIdRes = R.string.stats_property_suggestion_type_placemark;
				// Only this branch sets the favorite name, which later drives both the favorite
				// flag and the favorite icon properties.
				favoriteResourceName = TransitLib.getInstance(contextRef.get()).getLocationTypeName(placemark.getFavoriteType().ordinal());
			} else {
				actionIdRes = R.string.stats_property_suggestion_type_placemark;
			}

			// Lines are only reported through the generic search event
			if (!(placemark instanceof RoutePlacemark) && placemark.getLocationType() != Placemark.LocationType.ALL_ROUTE) {
				try {
					final JSONObject properties = new JSONObject();
					properties.put(context.getString(R.string.stats_property_source), context.getString(sourceRes));
					properties.put(context.getString(R.string.stats_property_type), context.getString(actionIdRes));
					properties.put(context.getString(R.string.stats_property_latitude), placemark.getLatitude());
					properties.put(context.getString(R.string.stats_property_longitude), placemark.getLongitude());

					// Distance to the reference placemark
					if (from != null) {
						// Distance is added only when a reference placemark is given.
						final double distance = DistanceUtils.distanceBetween(placemark.getLatLng(), from.getLatLng());
						properties.put(context.getString(R.string.stats_property_distance), distance);
					}

					// A placemark whose id is anything other than -1 is reported as recent.
					properties.put(context.getString(R.string.stats_property_recent), placemark.getId() != -1);
					properties.put(context.getString(R.string.stats_property_favorite), favoriteResourceName == null? false : true);
					properties.put(context.getString(R.string.stats_property_favorite_icon), favoriteResourceName);

					com.amplitude.api.Amplitude.getInstance().logEvent(context.getString(R.string.stats_search_tap_search_suggestion), properties);

				} catch (JSONException e) {

				}
			}

			// Labelled with the suggestion type. This call reaches Analytics only, because the
			// suggestion-tap action is in the Amplitude exclusion list.
			trackEvent(R.string.stats_search, R.string.stats_search_tap_search_suggestion, context.getString(actionIdRes));
		}
	}

	public void trackNearbyFavorite(NearbyService nearbyService, String mode) {
		// The favorite state picks the action: true logs an add, false logs a remove.
		int actionRes = nearbyService.isFavorite()? R.string.stats_add_favorite : R.string.stats_remove_favorite;
		this.trackEvent(R.string.stats_nearby, actionRes);
		try {
			JSONObject customProperties = buildServiceJson(nearbyService);
			customProperties.put(this.resolveString(R.string.stats_property_context), this.resolveString(R.string.stats_nearby));
			// For routes, buildServiceJson already wrote this key, so the passed mode replaces the
			// route's own mode.
			customProperties.put(this.resolveString(R.string.stats_property_route_mode_name), mode);

			com.amplitude.api.Amplitude.getInstance().logEvent(resolveString(actionRes), customProperties);
		} catch (JSONException e) {

		}
	}

	public void trackAlert(NearbyRoute nearbyRoute, int actionRes) {
		int labelRes = -1;
		// Any action other than unsubscribe is taken as a recurrence: it becomes the label, while
		// the event action becomes subscribe. The unsubscribe action is sent unchanged with no
		// label.
		if (actionRes == R.string.stats_alert_unsubscribe_alert) {
			this.trackEvent(R.string.stats_alert, actionRes);
		}
		else {
			int recurrenceRes = actionRes;
			actionRes = R.string.stats_alert_subscribe;
			this.trackEvent(R.string.stats_alert, actionRes, resolveString(recurrenceRes));
			labelRes = recurrenceRes;
		}

		try {
			JSONObject customProperties = buildServiceJson(nearbyRoute);
			customProperties.put(this.resolveString(R.string.stats_property_context), this.resolveString(R.string.stats_alert));
			if (labelRes != -1) {
				customProperties.put(this.resolveString(R.string.stats_property_label), this.resolveString(labelRes));
			}

			// Amplitude receives the final action, so a subscribe carries the recurrence text in
			// its label property.
			com.amplitude.api.Amplitude.getInstance().logEvent(resolveString(actionRes), customProperties);

		} catch (JSONException e) {

		}
	}

	/**
	 * Maps layout ids to the fixed screen names used by Analytics and, with the prefix stripped,
	 * by the app open and close events. Several onboarding layouts share one name.
	 */
	public static String screenName(int resource) {
		String name;
		switch (resource) {
			case R.layout.screen_about:
				name = "Screen : About";
				break;
			case R.layout.screen_all_routes:
				name = "Screen : All Lines";
				break;
			case R.layout.screen_commute_config:
			case R.layout.screen_commute_search_address:
			case R.layout.screen_tutorial:
				name = "Screen : Onboarding";
				break;
			case R.layout.screen_legal:
				name = "Screen : Legal";
				break;
			case R.layout.screen_map:
				name = "Screen : Route Map";
				break;
			case R.layout.screen_nearby:
				name = "Screen : Home";
				break;
			case R.layout.screen_notifications:
				name = "Screen : Notification Options";
				break;
			case R.layout.screen_options:
				name = "Screen : Options";
				break;
			case R.layout.screen_riding_mode:
				name = "Screen : GO Mode";
				break;
			case R.layout.screen_routing:
				name = "Screen : Routing Results";
				break;
			case R.layout.screen_schedule:
				name = "Screen : Schedule";
				break;
			case R.layout.screen_similar_trips:
				name = "Screen : Similar Trips";
				break;
			case R.layout.screen_thread:
				name = "Screen : Chat";
				break;
			case R.layout.screen_topic_create:
				name = "Screen : Service Alerts Create";
				break;
			case R.layout.screen_topics:
				name = "Screen : Service Alerts";
				break;
			default :
				name = "Screen : UNKNOWN" ;
				break;
		}
		return name;
	}

	public void trackAppOpen(int currentScreen, int pushType) {
		try {
			// Strip the "Screen : " prefix
			final String screenName = StatsTracker.screenName(currentScreen).substring(9);

			final JSONObject properties = new JSONObject();
			properties.put(this.resolveString(R.string.stats_property_context), this.resolveString(R.string.stats_app));
			properties.put(this.resolveString(R.string.stats_property_label), this.resolveString(R.string.stats_app_open_hard_launch));
			properties.put(this.resolveString(R.string.stats_property_screen), screenName);
			// A pushType of 0 marks an organic launch. Any other value is treated as the string
			// resource that names the push type.
			if (pushType == 0) {
				properties.put(this.resolveString(R.string.stats_property_source), this.resolveString(R.string.stats_property_source_organic));
			} else {
				properties.put(this.resolveString(R.string.stats_property_source), this.resolveString(R.string.stats_property_source_push));
				properties.put(this.resolveString(R.string.stats_property_push_type), this.resolveString(pushType));
			}

			com.amplitude.api.Amplitude.getInstance().logEvent(this.resolveString(R.string.stats_app_open), properties);

		} catch (JSONException e) {

		}
	}

	public void trackAppClose(int currentScreen, SharingMapLayer sharingMapLayer) {
		try {
			// Every name from screenName starts with the nine-character "Screen : " prefix, so
			// substring(9) turns "Screen : Home" into "Home".
			final String screenName = screenName(currentScreen).substring(9);

			final JSONObject properties = new JSONObject();
			properties.put(this.resolveString(R.string.stats_property_context), this.resolveString(R.string.stats_app));
			properties.put(this.resolveString(R.string.stats_property_screen), screenName);

			com.amplitude.api.Amplitude.getInstance().logEvent(this.resolveString(R.string.stats_app_close), properties);

		} catch (JSONException e) {

		}

		// Device info is sent even if building the close event failed.
		this.trackDeviceInfo(sharingMapLayer);
	}

	private void trackDeviceInfo(SharingMapLayer sharingMapLayer) {
		final JSONObject properties = new JSONObject();
		final SharedPreferences preferences = contextRef.get().getSharedPreferences("Transit", Context.MODE_PRIVATE);

		try {
			properties.put(this.resolveString(R.string.stats_property_transit_device_id), org.OpenUDID.OpenUDID_manager.getOpenUDID());
			// Reads the walking setting from the "Transit" preferences file, defaulting to false
			// when unset.
			properties.put(this.resolveString(R.string.stats_property_minimize_walking), preferences.getBoolean("mini_walk", false));

			final boolean calendarPermission = TransitActivity.hasPermission(contextRef.get(), Manifest.permission.READ_CALENDAR);
			properties.put(this.resolveString(R.string.stats_permission_calendar), calendarPermission);

			final boolean contactsPermission = TransitActivity.hasPermission(contextRef.get(), Manifest.permission.READ_CONTACTS);
			properties.put(this.resolveString(R.string.stats_permission_contacts), contactsPermission);

			if (TransitActivity.hasPermission(contextRef.get(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Only fine location is checked: granted reports always, and anything else reports
				// never.
				properties.put(this.resolveString(R.string.stats_permission_location), this.resolveString(R.string.stats_permission_location_always));
			} else {
				properties.put(this.resolveString(R.string.stats_permission_location), this.resolveString(R.string.stats_permission_location_never));
			}

			properties.put(this.resolveString(R.string.stats_permission_notifications), true);

			// Memberships are sent only when a sharing layer is given. A map layer contributes its
			// name when its provider, looked up by service id, is a SharingLayer that reports the
			// user signed in.
			if (sharingMapLayer != null) {
				JSONArray memberships = new JSONArray();
				for (MapLayer mapLayer : sharingMapLayer.getMapLayers()) {
					final PlacemarkActionMenu providers = sharingMapLayer.getProviders().get(mapLayer.getServiceId());
					if (providers != null && providers instanceof SharingLayer) {
						if (((SharingLayer)providers).isSignedIn(mapLayer)) {
							memberships.put(mapLayer.getName());
						}
					}
				}

				properties.put(this.resolveString(R.string.stats_property_memberships), memberships);
			}

			properties.put(this.resolveString(R.string.stats_property_pixel_density), this.getPixelDensity());
			properties.put(this.resolveString(R.string.stats_property_go_sound_setting), TransitLib.getSpeechStringSettings());
			properties.put(this.resolveString(R.string.stats_property_go_minutes), TransitRide.getAllRideMinute());

			// The recent agencies arrive as one string separated by '|', so "A|B" becomes the
			// array ["A", "B"].
			final String[] agencies = TransitLib.getRecentAgencyInteractions().split("\\|");
			properties.put(this.resolveString(R.string.stats_property_agencies), new JSONArray(Arrays.asList(agencies)));

			List<String> experiments = new ArrayList<>();
			// The favorites onboarding experiment is checked, and listed, only when the location
			// onboarding experiment is active.
			if (TransitLib.isExperimentActivated(Experiments.LOCATION_ONBOARDING.getName())) {
				experiments.add(this.resolveString(Experiments.LOCATION_ONBOARDING.getDescription()));
				if (TransitLib.isExperimentActivated(Experiments.FAVORITES_ONBOARDING.getName())) {
					experiments.add(this.resolveString(Experiments.FAVORITES_ONBOARDING.getDescription()));
				}
			}

			properties.put(this.resolveString(R.string.stats_experiments), new JSONArray(experiments));

			this.addInstalledApps(properties);

		} catch (JSONException e) {
			// A JSON failure stops collecting further values, but everything added before it is
			// still uploaded below.
			e.printStackTrace();
		}

		com.amplitude.api.Amplitude.getInstance().setUserProperties(properties);
	}

	private void addInstalledApps(JSONObject properties) throws JSONException {
		JSONArray installed = new JSONArray();
		JSONArray uninstalled = new JSONArray();

		// Every tracked app goes into the tracked-apps array; the subset that reports installed
		// also goes into the installed array.
		for (InstalledApp app : InstalledApp.values()) {
			uninstalled.put(app.getName());

			if (app.isInstalled(contextRef.get())) {
				installed.put(app.getName());
			}
		}

		properties.put(this.resolveString(R.string.stats_property_tracked_apps), uninstalled);
		properties.put(this.resolveString(R.string.stats_property_installed_apps), installed);
	}

	private float getPixelDensity() {
		float out = -1;

		final Context context = contextRef.get();
		if (context != null) {
			final float density = context.getResources().getDisplayMetrics().density;
			// Rounds down to a standard density bucket: 2.625 gives 2.0 and 1.3 gives 1.0. Values
			// under 1.0, such as 0.75, are returned as is, and -1 means no context was available.
			if (density >= 4.0) {
				out = 4.0f;
			}
			else if (density >= 3.0) {
				out = 3.0f;
			}
			else if (density >= 2.0) {
				out = 2.0f;
			}
			else if (density >= 1.5) {
				out = 1.5f;
			}
			else if (density >= 1.0) {
				out = 1.0f;
			}
			else {
				out = density;
			}
		}

		return out;
	}

	public String getConnectionType() {
		final ConnectivityManager connManager = (ConnectivityManager) contextRef.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connManager.getActiveNetworkInfo();

		// Starts from the offline label, which is returned when there is no active network or its
		// type is neither Wi-Fi nor mobile.
		String connectionType = this.resolveString(R.string.stats_property_offline);
		if (networkInfo != null) {
			switch (networkInfo.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				connectionType = this.resolveString(R.string.stats_property_wifi);
				break;
			case ConnectivityManager.TYPE_MOBILE:
				connectionType = this.resolveString(R.string.stats_property_cellular);
				break;
			}
		}

		return connectionType;
	}

	private String resolveString(int resource) {
		// If the context has been collected, the lookup throws NullPointerException. That
		// exception is caught so the caller gets an empty string, and it is logged only in debug
		// builds.
		String string = "";
		try {
			string = contextRef.get().getString(resource);

		} catch (NullPointerException e) {
			if (TransitActivity.debugBuild) {
				Log.e("Transit", e.getMessage(), e);
			}
		}
		return string;
	}

	public JSONObject buildServiceJson(NearbyService nearbyService) {
		// Returns an object in every case: empty for service types not handled below, or partly
		// filled if a put fails partway.
		JSONObject customProperties = new JSONObject();

		try {
			if (nearbyService instanceof NearbyRoute) {
				NearbyRoute nearbyRoute = ((NearbyRoute)nearbyService);
				customProperties.put(this.resolveString(R.string.stats_property_agency_name), nearbyRoute.getNetworks());
				customProperties.put(this.resolveString(R.string.stats_property_route_short_name), nearbyRoute.getName());
				customProperties.put(this.resolveString(R.string.stats_property_route_mode_name), nearbyRoute.getMode());
				customProperties.put(this.resolveString(R.string.stats_property_feed_id), nearbyRoute.getFeedID());
				customProperties.put(this.resolveString(R.string.stats_property_global_route_id), nearbyRoute.getGlobalRouteID());

			} else if (nearbyService instanceof NearbyUber) {
				customProperties.put(this.resolveString(R.string.stats_property_route_mode_name), "Uber");

			} else if(nearbyService instanceof NearbySimpleItems) {
				customProperties.put(this.resolveString(R.string.stats_property_route_mode_name), ((NearbySimpleItems)nearbyService).getName());
			}

		} catch (JSONException e) {

		}

		return customProperties;
	}
}
