package com.calvalio.CTPM.loader;

import android.support.v4.app.FragmentActivity;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.TransitGroup;

/**
 * Loads every route of the local feeds, grouped by agency and mode, through native code.
 */
public class AllRoutesLoader extends TransitLoader<TransitGroup[]> {
  /**
   * Fixed per loader; listing with the other setting takes a new loader.
   */
  private final boolean includeHidden;

  @Override
  public Object getData() {
    return fetchAllRoutes();
  }

  /**
   * @param includeHidden also list the groups the user has hidden
   */
  public AllRoutesLoader(FragmentActivity activity, boolean includeHidden) {
    super(activity);
    this.includeHidden = includeHidden;
  }

  /**
   * Runs on the loader's background thread through getData.
   */
  public TransitGroup[] fetchAllRoutes() {
    return TransitLib.getInstance(getContext()).getAllRoutes(includeHidden);
  }
}
