/*
 * Loads routes near the current location through native calls, in one of two modes. The mode is
 * chosen by whether both update ids have been set. Full searches are tagged NEARBY. Incremental
 * updates are wrapped into a NearbyResult tagged UPDATE. Both are marked with the includeInactives
 * flag the loader was built with.
 */
package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.NearbyResult;
import com.calvalio.CTPM.model.cpp.NearbyService;

public class NearbyRouteLoader extends TransitLoader {
  private boolean includeInactives, includeHidden;
  /**
   * -1 means unset. Both must be set for update mode to be used.
   */
  private int updateRequestId = -1, updateSequence = -1;

  @Override
  public Object getData() {
    return fetchNearbyResult();
  }

  public NearbyRouteLoader(Context context, boolean includeInactives, boolean includeHidden) {
    super(context);
    this.includeInactives = includeInactives;
    this.includeHidden = includeHidden;
  }

  public void setUpdateRequestId(int updateRequestId) {
    this.updateRequestId = updateRequestId;
  }

  public void setUpdateSequence(int updateSequence) {
    this.updateSequence = updateSequence;
  }

  public NearbyResult fetchNearbyResult() {
    NearbyResult result;
    TransitLib.getInstance(getContext());
    // Setting only one of the two ids still runs a full search.
    if (updateRequestId != -1 && updateSequence != -1) {
      NearbyService[] services = updateRoutesNearLocation(updateRequestId, updateSequence);
      // An update carries only services, wrapped with fixed values 0 and false.
      result = new NearbyResult(0, services, false);
      result.setType(NearbyResult.UPDATE);
    } else {
      result = findRoutesNearLocation(includeInactives, includeHidden);
      // A null search result is returned as null, untouched.
      if (result != null) {
        result.setType(NearbyResult.NEARBY);
      }
    }
    if (result != null) {
      result.setContainsInactives(includeInactives);
    }
    return result;
  }

  private native NearbyResult findRoutesNearLocation(boolean includeInactives, boolean includeHidden);

  private native NearbyService[] updateRoutesNearLocation(int updateRequestId, int updateSequence);

  public static native void pushContext();

  public static native void popContext();
}
