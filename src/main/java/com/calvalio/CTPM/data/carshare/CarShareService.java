/*
 * Acts as the Communauto service under provider id 3 with its own shared instance, so sign-in and
 * the parent's time-range check use this provider's account session.
 */
package com.calvalio.CTPM.data.carshare;

import android.support.v4.app.FragmentActivity;

import com.calvalio.CTPM.data.communauto.CommunautoService;

public class CarShareService extends CommunautoService {
  private static CarShareService instance2;

  public static CarShareService getInstance(FragmentActivity context) {
    if (instance2 == null)
      instance2 = new CarShareService(context);

    // The parameter is already typed as FragmentActivity, so this check only skips setContext when
    // the context is null.
    if (context instanceof FragmentActivity)
      instance2.setContext(context);

    return instance2;
  }

  protected CarShareService(FragmentActivity context) {
    super(context);
  }

  @Override
  protected int getProviderId() {
    return 3;
  }
}
