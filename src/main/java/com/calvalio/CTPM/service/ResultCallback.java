package com.calvalio.CTPM.service;

/**
 * Receives the result of a background task on the UI thread.
 *
 * @param <T> the type of the result
 */
public interface ResultCallback<T> {
	/**
	 * May be handed null where the task says so, e.g. a failed RoutingTask.
	 */
	void onResult(T result);
}
