package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.TransitMode;

/**
 * Loads what the options screen lets the user switch on and off, as two groups: the transit modes
 * first, then the sharing systems (uber and the map layers).
 */
public class TransitModeLoader extends TransitLoader<TransitMode[][]> {
  @Override
  public Object getData() {
    return fetchTransitModes();
  }

  public TransitModeLoader(Context context) {
    super(context);
  }

  public TransitMode[][] fetchTransitModes() {
    TransitLib transitLib = TransitLib.getInstance(getContext());
    // Index 0 holds the transit modes and index 1 the sharing systems; readers rely on this order.
    return new TransitMode[][]{
      transitLib.getTransitModes(),
      transitLib.getSharingSystems()
    };
  }
}
