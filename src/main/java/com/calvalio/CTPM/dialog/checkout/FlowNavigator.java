/*
 * Navigation calls that flow steps make on their host dialog; FlowDialog implements every one.
 */
package com.calvalio.CTPM.dialog.checkout;

import android.view.View;

public interface FlowNavigator {
  /** Dismisses the flow dialog. */
  void dismiss();

  void finishStep(View v, boolean push);

  boolean goBack();

  void pushStep(View v, boolean push);

  void submitStep();
}
