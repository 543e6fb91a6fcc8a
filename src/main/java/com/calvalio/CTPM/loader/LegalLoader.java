package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.LegalItem;

/**
 * Loads the licence notices of the data feeds in use through native code.
 */
public class LegalLoader extends TransitLoader<LegalItem[]> {
  @Override
  public Object getData() {
    return fetchLegalInfos();
  }

  public LegalLoader(Context context) {
    super(context);
  }

  /**
   * Runs on the background thread; a null result is loaded again on the next start.
   */
  public LegalItem[] fetchLegalInfos() {
    return TransitLib.getInstance(getContext()).getLegalInfos();
  }
}
