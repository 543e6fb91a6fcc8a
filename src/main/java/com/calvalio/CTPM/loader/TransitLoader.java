package com.calvalio.CTPM.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Base of the loaders that read from the native engine. The work runs on the AsyncTaskLoader's
 * background thread; the last result is kept and delivered again when the loader restarts.
 * Besides the LoaderManager, services drive these loaders by hand through {@link #fetch()},
 * {@link #stop()} and {@link #registerCallback(int, OnLoadCompleteListener)}.
 *
 * @param <T> the type of the loaded data
 */
public abstract class TransitLoader<T> extends AsyncTaskLoader<T> {
  /**
   * Reload on every start even when a result is kept, for data that goes stale with time
   * (departures, itineraries).
   */
  private final boolean alwaysReload;
  /**
   * The last delivered result, null included; null means nothing is kept and the next start loads.
   */
  private T result;

  public TransitLoader(Context context) {
    this(context, false);
  }

  public TransitLoader(Context context, boolean alwaysReload) {
    super(context);
    this.alwaysReload = alwaysReload;
  }

  /**
   * Reads the data; runs on the background thread.
   */
  public abstract Object getData();

  @SuppressWarnings("unchecked")
  @Override
  public T loadInBackground() {
    // Unchecked: getData must return a T. Because of erasure, a wrong type only fails with
    // ClassCastException in the code that uses the result.
    return (T) getData();
  }

  @Override
  public void deliverResult(T data) {
    result = data;
    super.deliverResult(data);
  }

  @Override
  protected void onStartLoading() {
    // The kept result goes out at once, so the screen has data while a reload runs.
    if (result != null) {
      deliverResult(result);
    }
    if (takeContentChanged() || result == null || alwaysReload) {
      forceLoad();
    }
  }

  @Override
  protected void onStopLoading() {
    cancelLoad();
  }

  @Override
  protected void onReset() {
    super.onReset();
    // A load in progress is cancelled before the kept result is dropped.
    onStopLoading();
    result = null;
  }

  /**
   * Loads now: a started loader reloads, a stopped one is started, which delivers the kept result
   * first when there is one.
   */
  public void fetch() {
    if (isStarted()) {
      forceLoad();
    } else {
      startLoading();
      // startLoading reloads only when nothing is kept or alwaysReload is set. This covers the
      // remaining case, a kept result without alwaysReload, so fetch always loads.
      if (result != null && !alwaysReload) {
        forceLoad();
      }
    }
  }

  /**
   * Starts a new load whose result replaces the kept one, which is dropped first so that it is
   * not delivered again.
   */
  public void startNearbyLoad() {
    // Dropping the result first means onStartLoading delivers nothing stale and forces a load.
    result = null;
    fetch();
  }

  /**
   * Stops the loader; a load in progress is cancelled and delivers nothing.
   */
  public void stop() {
    stopLoading();
  }

  /**
   * Cancels the load in progress, if any, without stopping the loader.
   */
  public void cancelPendingLoad() {
    cancelLoad();
  }

  /**
   * Like registerListener, but registering the listener that is already registered again is
   * allowed (it then only takes the new id).
   */
  public void registerCallback(int id, OnLoadCompleteListener<T> listener) {
    try {
      // registerListener refuses a second listener, so the current one is removed first.
      // Unregistering throws when this listener is not the registered one.
      unregisterListener(listener);
    } catch (IllegalStateException e) {
      // nothing was registered yet
    }
    registerListener(id, listener);
  }
}
