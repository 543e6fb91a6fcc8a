/*
 * Shows the user's notifications in a RecyclerView. Each resume shows a loading image and starts
 * the notification loader. When the array arrives, nulls are dropped and placeholder entries are
 * added for the kinds that are missing. One extra entry is always appended, and the list is sorted
 * and handed to the adapter. Main-thread bus events either toggle an alarm or open the alert
 * subscription dialog. When those succeed, the loader is restarted so the list refreshes; some
 * failures show a toast.
 */
package com.calvalio.CTPM.screen;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.BindView;

import com.calvalio.CTPM.BaseFragment;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.adapter.NotificationAdapter;
import com.calvalio.CTPM.data.ScheduleAlarm;
import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.event.NotificationEvents;
import com.calvalio.CTPM.loader.NotificationLoader;
import com.calvalio.CTPM.model.cpp.Notification;
import com.calvalio.CTPM.util.RouteAlertDialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NotificationScreen extends BaseFragment implements LoaderManager.LoaderCallbacks<Notification[]>, ScheduleAlarm.ScheduleAlarmListener, TransitLib.SubscriptionListener {
  @BindView(R.id.loading_image)
  protected ImageView loadingImage;
  @BindView(R.id.notification_list_view)
  protected RecyclerView recyclerView;
  private NotificationAdapter adapter;

  public NotificationScreen() {
    super(R.layout.screen_notifications, R.string.notifications);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The adapter is built once per fragment instance. The RecyclerView is set up only in the same
    // call that creates the adapter.
    if (adapter == null) {
      adapter = new NotificationAdapter();

      if (recyclerView.getAdapter() == null) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setStackFromEnd(false);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    setProgressVisible(loadingImage, true);
    // initLoader reuses an existing loader with this id, so a later resume can get cached data.
    // The listener callbacks use restartLoader instead, which forces a fresh load.
    getLoaderManager().initLoader(R.id.loader_notifications, null, this);
  }

  @Override
  public Loader<Notification[]> onCreateLoader(int id, Bundle args) {
    return new NotificationLoader(getActivity());
  }

  @Override
  public void onLoadFinished(Loader<Notification[]> loader, Notification[] data) {
    showNotifications(loader, data);
  }

  public void showNotifications(Loader<Notification[]> loader, Notification[] data) {
    // If data or the adapter is null, the list is left as it was, but the progress image is still
    // hidden below.
    if (adapter != null && data != null) {
      List<Notification> result = new ArrayList<>(data.length);
      boolean noAlarm = true;
      boolean noAlert = true;
      for (Notification notification : data) {
        if (notification != null) {
          result.add(notification);

          if (notification.isAlarmNotification()) {
            noAlarm = false;
          } else if (notification.isServiceAlertNotification()) {
            noAlert = false;
          }
        }
      }

      // A Notification(null, 1, 2) placeholder is added only when none of the loaded entries is an
      // alarm notification.
      if (noAlarm) {
        result.add(new Notification(null, 1, 2));
      }

      // The alert placeholder needs two things: no loaded service alert notification, and
      // TransitLib reporting that service alerts exist.
      if (noAlert && hasServiceAlerts()) {
        result.add(new Notification(null, -1, 0));
      }

      // This entry is appended on every load; the sort decides where it ends up.
      result.add(new Notification(true));

      // Order comes from Notification's own comparison. For example, data [null, alarm] with
      // service alerts present yields the alarm, the Notification(null, -1, 0) placeholder and the
      // Notification(true) entry before sorting.
      Collections.sort(result);

      adapter.setNotifications(result);
    }

    setProgressVisible(loadingImage, false);
  }

  @Override
  public void onLoaderReset(Loader<Notification[]> loader) {
    // NOP
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onNotification(NotificationEvents.NotificationReceived event) {
    if (event.notification.isAlarmNotification()) {
      toggleAlarm(event.notification);
    } else if (event.notification.isServiceAlertNotification()) {
      showAlertUpdates(event.notification);
    }
  }

  public void toggleAlarm(Notification notification) {
    ScheduleAlarm.toggleAlarm(notification.getRoute(), this);
  }

  public void showAlertUpdates(Notification notification) {
    RouteAlertDialogs.show(getActivity(), notification.getRoute(), this, R.string.receive_notifications_for_reports, R.menu.alert_update);
  }

  /**
   * A restart needs both success and an attached fragment with an activity. A success that arrives
   * after detaching falls to the toast branch, and showToast does nothing once the view is gone.
   */
  @Override
  public void onSubscriptionChanged(int mode, boolean success) {
    if (success && isAdded() && getActivity() != null) {
      getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
    } else {
      showToast(R.string.push_notifications_error);
    }
  }

  @Override
  public void onAlarmAdded(boolean success, int scheduleId, int stopId) {
    // A failed add is silent, unlike a failed removal below.
    if (success) {
      getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
    }
  }

  @Override
  public void onAlarmRemoved(boolean success) {
    if (success) {
      getLoaderManager().restartLoader(R.id.loader_notifications, null, this);
    } else {
      showToast(R.string.schedule_alarm_error);
    }
  }

  private void showToast(final int messageRes) {
    if (getView() != null) {
      // Posting through the view runs the toast on the UI thread, whichever thread the callback
      // arrived on.
      getView().post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(getActivity(), messageRes, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }

  private boolean hasServiceAlerts() {
    return TransitLib.getInstance(getActivity()).hasServiceAlerts();
  }
}
