/*
 * Loads one nearby route on a background thread, shows a loading-lines progress dialog while it
 * works, and passes the route (or null) to an optional callback on the main thread. The fields
 * decide which lookup runs. A route id with a location and headsign goes to the schedule alarm
 * info lookup. A route id with only a location goes to the transit library. An alarm id alone goes
 * to the alarm lookup.
 */
package com.calvalio.CTPM.service;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyRoute;

public class NearbyRouteTask extends BaseTask<NearbyRoute> {
	private final int globalRouteId;
	private final Location location;
	private final int directionType;
	private final String groupingHeadsign;
	private final int alarmId;
	private final ResultCallback<NearbyRoute> callback;
	
	@Override
	protected void deliverResult(NearbyRoute result) {
		deliverRoute(result);
	}
	
	@Override
	public NearbyRoute computeResult() {
		return findRoute();
	}
	
	public static NearbyRouteTask forRoute(Context context, int globalRouteId, Location location, ResultCallback<NearbyRoute> callback) {
		return new NearbyRouteTask(context, globalRouteId, -1, location, callback);
	}
	
	public static NearbyRouteTask forRouteWithHeadsign(Context context, int globalRouteId, Location location, int directionType, String groupingHeadsign, ResultCallback<NearbyRoute> callback) {
		return new NearbyRouteTask(context, globalRouteId, location, directionType, groupingHeadsign, callback);
	}
	
	/**
	 * Checks the keys in order: an alert route id, then a chat route id, then an alarm id. Returns
	 * null when none of them is present.
	 */
	public static NearbyRouteTask fromBundle(Context context, Location location, Bundle arguments, ResultCallback<NearbyRoute> callback) {
		NearbyRouteTask task = null;
		if (arguments.containsKey("alert_global_route_id")) {
			task = forRoute(context, arguments.getInt("alert_global_route_id"), location, callback);
		} else if (arguments.containsKey("chat_global_route_id")) {

			task = forRoute(context, arguments.getInt("chat_global_route_id"), location, callback);
		} else if (arguments.containsKey("alarm_id")) {
			// This branch reads the route, direction, coordinates and headsign stored alongside
			// alarm_id, not the alarm id itself. A missing int reads as 0 and a missing headsign
			// as null.
			int globalRouteId = arguments.getInt("global_route_id");
			int directionType = arguments.getInt("direction_type");
			double lat = arguments.getDouble("latitude");
			double lng = arguments.getDouble("longitude");
			String groupingHeadsign = arguments.getString("grouping_headsign");
			Location alarmLocation = new Location("alarmLocation");
			alarmLocation.setLongitude(lng);
			alarmLocation.setLatitude(lat);
			task = forRouteWithHeadsign(context, globalRouteId, alarmLocation, directionType, groupingHeadsign, callback);
		}
		return task;
	}
	
	/**
	 * The alarm id is only consulted when globalRouteId is -1 or location is null.
	 */
	public NearbyRouteTask(Context context, int globalRouteId, int alarmId, Location location, ResultCallback<NearbyRoute> callback) {
		super(context, R.string.loading_lines);
		this.globalRouteId = globalRouteId;
		this.location = location;
		// groupingHeadsign is null here, so findRoute takes the TransitLib branch whenever
		// globalRouteId is not -1 and location is set.
		this.directionType = -1;
		this.groupingHeadsign = null;
		this.alarmId = alarmId;
		this.callback = callback;
	}
	
	public NearbyRouteTask(Context context, int globalRouteId, Location location, int directionType, String groupingHeadsign, ResultCallback<NearbyRoute> callback) {
		super(context, R.string.loading_lines);
		this.globalRouteId = globalRouteId;
		this.location = location;
		this.alarmId = -1;
		this.directionType = directionType;
		this.groupingHeadsign = groupingHeadsign;
		this.callback = callback;
	}

	/**
	 * The branches are tried in order. Route 12 with a location and headsign "North" uses the
	 * alarm info lookup. Route 12 with a location and no headsign takes the first route from the
	 * transit library, or null if that lookup returns none. A null headsign with directionType 2
	 * skips both branches, and with alarmId -1 the result is null.
	 */
	public NearbyRoute findRoute() {
		NearbyRoute nearbyRoute = null;
		if (globalRouteId != -1 && location != null && groupingHeadsign != null) {
			nearbyRoute = ScheduleAlarm.getRouteForAlarmInfo(globalRouteId, location.getLatitude(), location.getLongitude(), directionType, groupingHeadsign);
		} else if (globalRouteId != -1 && location != null && directionType == -1) {
			NearbyRoute[] routes = TransitLib.getInstance(super.getContext()).getRoutes(new int[] {globalRouteId}, location.getLatitude(), location.getLongitude());
			if (routes != null && routes.length > 0) {
				nearbyRoute = routes[0];
			}
		} else if (alarmId != -1) {
			nearbyRoute = ScheduleAlarm.getRouteForAlarm(alarmId);
		}
		return nearbyRoute;
	}
	
	/**
	 * The result is passed on even when it is null, and only if a callback was given.
	 */
	protected void deliverRoute(NearbyRoute result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
	
}
