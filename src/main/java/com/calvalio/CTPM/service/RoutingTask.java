package com.calvalio.CTPM.service;

import com.calvalio.CTPM.TransitActivity;
import com.calvalio.CTPM.loader.TripPlanLoader;
import com.calvalio.CTPM.model.RoutingRequest;
import com.calvalio.CTPM.model.cpp.riding.Leg;
import com.calvalio.CTPM.model.cpp.riding.TripPlan;
import com.calvalio.CTPM.model.cpp.riding.TripPlans;

import java.util.ArrayList;
import java.util.List;

/**
 * Plans a {@link RoutingRequest} in the background and hands the same request back with its
 * plans, or with its error, set. A walking-only request keeps only the plans made of walks.
 */
public class RoutingTask extends BaseTask<RoutingRequest> {
	private final RoutingRequest request;
	private final ResultCallback<RoutingRequest> callback;
	private final TripPlanLoader loader;

	public RoutingTask(TransitActivity activity, RoutingRequest request, ResultCallback<RoutingRequest> callback) {
		super(activity);
		this.request = request;
		this.callback = callback;
		// Built here on the UI thread; only its planning runs in the background.
		this.loader = new TripPlanLoader(activity, request, false, false);
	}

	@Override
	public RoutingRequest computeResult() {
		// An invalid request is never planned and ends like a failed fetch: no plans and
		// NoResults.
		TripPlans result = request.isValid() ? loader.fetchPlans() : null;
		if (result == null) {
			request.setPlans(new TripPlan[0]);
			request.setError(TripPlans.Error.NoResults);
			return request;
		}
		TripPlan[] plans = result.tripPlans != null ? result.tripPlans : new TripPlan[0];
		// Only plans whose every leg is a walk are kept; a plan with no legs or with a null leg is
		// dropped.
		if (request.isWalkingOnly()) {
			List<TripPlan> walks = new ArrayList<>();
			for (TripPlan plan : plans) {
				if (plan != null && isWalk(plan)) {
					walks.add(plan);
				}
			}
			plans = walks.toArray(new TripPlan[walks.size()]);
		}
		request.setPlans(plans);
		// A planner error other than None wins. Otherwise an empty list, e.g. after the walk
		// filter dropped every plan, reports NoResults and a non-empty one clears the error.
		if (result.error != null && result.error != TripPlans.Error.None) {
			request.setError(result.error);
		} else {
			request.setError(plans.length == 0 ? TripPlans.Error.NoResults : null);
		}
		// The same request object comes back, changed in place.
		return request;
	}

	private static boolean isWalk(TripPlan plan) {
		if (plan.legs == null || plan.legs.length == 0) {
			return false;
		}
		for (Leg leg : plan.legs) {
			if (leg == null || leg.type != Leg.Type.WALK) {
				return false;
			}
		}
		return true;
	}

	/**
	 * A failed task delivers null.
	 */
	@Override
	protected void deliverResult(RoutingRequest result) {
		if (callback != null) {
			callback.onResult(result);
		}
	}
}
