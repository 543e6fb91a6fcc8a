/*
 * Fetches notifications through a native call once the TransitLib singleton exists.
 */
package com.calvalio.CTPM.loader;

import android.content.Context;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.Notification;

public class NotificationLoader extends TransitLoader<Notification[]> {
  @Override
  public Object getData() {
    return fetchNotifications();
  }

  public NotificationLoader(Context context) {
    super(context);
  }

  public Notification[] fetchNotifications() {
    TransitLib.getInstance(getContext());
    return getNotifications();
  }

  private native Notification[] getNotifications();

  public static native void testNotifications(String testingGroup, String testingKey);

}
