/*
 * Books, cancels and lists car reservations on the reservauto.net site for a map layer, using the
 * session held by the account manager. reserve either routes the user through sign-in or shows a
 * date-time picker, then runs reserveRemote on a background task and hands its status to
 * applyReservationResult. Each remote method fetches the Login.asp URL with the session first,
 * then calls its own endpoint and reads the "data" part of the JSON reply. An HttpException signs
 * the account out, and other exceptions are printed. One shared instance is kept, and each
 * getInstance call rebinds it to the caller's activity.
 */
package com.calvalio.CTPM.data.communauto;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.BaseOnlineSource;
import com.calvalio.CTPM.data.HttpException;
import com.calvalio.CTPM.data.account.AccountManager2;
import com.calvalio.CTPM.dialog.CommunautoDateTimeDialog;
import com.calvalio.CTPM.layer.CarActionablePlacemarkService;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.model.cpp.MapLayerPlacemark;
import com.calvalio.CTPM.util.StatsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommunautoService extends CarActionablePlacemarkService {
  private static CommunautoService instance;
  private AccountManager2 accountManager;

  /**
   * The instance is created once, but the context is replaced on every call, so dialogs and stats
   * use the most recent activity.
   */
  public static CommunautoService getInstance(FragmentActivity context) {
    if (instance == null)
      instance = new CommunautoService(context);
    instance.setContext(context);
    return instance;
  }

  protected CommunautoService(FragmentActivity context) {
    super(context, "communauto");
    // The account manager supplies the session for every remote call and also performs sign-in and
    // sign-out.
    this.accountManager = AccountManager2.getInstance(context);
  }

  /**
   * This id is compared with the session's provider in isTimeRequired and passed to sign-in;
   * subclasses override it.
   */
  protected int getProviderId() {
    return 1;
  }

  @Override
  public void reserve(final MapLayer layer, final MapLayerPlacemark placemark) {
    // The picker needs a live activity's fragment manager, so nothing happens when the context is
    // not an activity or the activity is finishing.
    if (!(super.getContext() instanceof FragmentActivity) || ((FragmentActivity) super.getContext()).isFinishing()) return;

    // Without a signed-in session of this provider, sign-in runs instead of the picker.
    if (!isTimeRequired(layer)) {
      signIn(layer, placemark.getPosition(), placemark);
      return;
    }
    // The picker's default start is rounded up to the next quarter hour, and its range ends at the
    // vehicle's expiration date.
    placemark.getModelInfo().setReserveStart(nextQuarterHour());
    CommunautoDateTimeDialog dlg = new CommunautoDateTimeDialog();
    dlg.setSelectedColor(layer.getColor());
    dlg.setRange(placemark.getModelInfo().getReserveStart(), placemark.getModelInfo().getExpirationDate());
    dlg.setListener(new CommunautoDateTimeDialog.Listener() {
      @Override
      public void onRangeSelected(long start, long end) {
        // Start and end are stored on the model info because reserveRemote reads them from there.
        placemark.getModelInfo().setReserveStart(start);
        placemark.getModelInfo().setReserveEnd(end);

        (new AsyncTask<Void, Void, CarActionablePlacemarkService.CarActionStatus>() {
          @Override
          protected CarActionablePlacemarkService.CarActionStatus doInBackground(Void... params) {
            return reserveRemote(layer, placemark);
          }

          @Override
          protected void onPostExecute(CarActionablePlacemarkService.CarActionStatus result) {
            applyReservationResult(layer, placemark, result);
          }
        }).execute();
      }
    });
    dlg.show(((FragmentActivity) super.getContext()).getSupportFragmentManager(), "dateTimePicker");
  }

  @Override
  public void signIn(final MapLayer layer, LatLng sourcePosition, final MapLayerPlacemark sourcePlacemark) {
    accountManager.signIn(layer, sourcePlacemark, getProviderId(), this);
  }

  @Override
  protected CarActionablePlacemarkService.CarActionStatus reserveRemote(MapLayer layer, MapLayerPlacemark placemark) {
    StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, R.string.stats_sharing_reserve_vehicle, layer.getName());

    BaseOnlineSource source = new BaseOnlineSource(super.getContext(), false);
    source.setSession(accountManager.getSession());
    // RETRY remains the result when a fetch throws or the reply has no "data" object, and that
    // outcome is not tracked below.
    CarActionablePlacemarkService.CarActionStatus status = CarActionablePlacemarkService.CarActionStatus.RETRY;
    JSONObject json = null;
    try {
      // The login URL is fetched with the stored session before the action request, and its reply
      // is ignored.
      source.fetch("https://www.reservauto.net/Scripts/Client/Ajax/Mobile/Login.asp?callback=&URLEnd=URLEnd");
      Uri.Builder builder = Uri.parse("https://www.reservauto.net/Scripts/Client/Ajax/MobileApplication/ReservationAdd.asp")
          .buildUpon()
          .appendQueryParameter("CurrentLanguageID", "1")
          .appendQueryParameter("CarID", placemark.getId());
      long start = placemark.getModelInfo().getReserveStart();
      // Times are formatted in the device's local zone, so a start at half past two in the
      // afternoon gives StartTime 14:30:00 and StartDate in day/month/year order.
      builder.appendQueryParameter("StartDate", DateFormat.format("dd/MM/yyyy", start).toString()).appendQueryParameter("StartTime", DateFormat.format("HH:mm:ss", start).toString());
      long end = placemark.getModelInfo().getReserveEnd();
      builder.appendQueryParameter("EndDate", DateFormat.format("dd/MM/yyyy", end).toString()).appendQueryParameter("EndTime", DateFormat.format("HH:mm:ss", end).toString());
      json = source.fetch(builder.build().toString()).toJson();

      if (json != null) {
        json = json.optJSONObject("data");
        // A ReservationID other than "0" means success. A missing ID defaults to "0" and counts as
        // an error.
        if (json != null)
          status = !"0".equals(json.optString("ReservationID", "0")) ? CarActionablePlacemarkService.CarActionStatus.SUCCESS : CarActionablePlacemarkService.CarActionStatus.ERROR;
      }
    } catch (HttpException e) {
      // After sign-out the status stays RETRY.
      signOut(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (status != CarActionablePlacemarkService.CarActionStatus.RETRY) {
      int id = R.string.stats_sharing_reserve_error;
      if (status == CarActionablePlacemarkService.CarActionStatus.SUCCESS) {
        id = R.string.stats_sharing_reserved_vehicle;
        // json is the "data" object here, and it is non-null because SUCCESS is only set after
        // that check.
        String bookingId = json.optString("ReservationID", "0");
        placemark.getModelInfo().setReservedUntil(placemark.getModelInfo().getReserveEnd());
        // The saved booking id is what cancelRemote sends as ReservationID.
        placemark.getModelInfo().setBookingId(bookingId);
      }
      StatsTracker.getInstance(super.getContext()).trackEvent(R.string.stats_sharing, id, layer.getName());
    }
    return status;
  }

  @Override
  protected CarActionablePlacemarkService.CarActionStatus cancelRemote(MapLayerPlacemark placemark) {
    BaseOnlineSource source = new BaseOnlineSource(super.getContext(), false);
    source.setSession(accountManager.getSession());
    // Unlike reserveRemote, cancelRemote never returns RETRY. Any failure ends as ERROR.
    CarActionablePlacemarkService.CarActionStatus status;
    try {
      source.fetch("https://www.reservauto.net/Scripts/Client/Ajax/Mobile/Login.asp?callback=&URLEnd=URLEnd");
      Uri.Builder builder = Uri.parse("https://www.reservauto.net/Scripts/Client/Ajax/MobileApplication/ReservationModify.asp")
          .buildUpon()
          .appendQueryParameter("CurrentLanguageID", "1")
          .appendQueryParameter("Action", "Supprimer")
          .appendQueryParameter("ReservationID", placemark.getModelInfo().getBookingId());
      JSONObject json = source.fetch(builder.build().toString()).toJson();
      if (json != null) {
        json = json.optJSONObject("data");
        if (json != null) {
          // An absent "Error" field reads as 0, so it counts as success.
          status = json.optInt("Error", 0) == 0 ? CarActionablePlacemarkService.CarActionStatus.SUCCESS : CarActionablePlacemarkService.CarActionStatus.ERROR;
          if (status == CarActionablePlacemarkService.CarActionStatus.SUCCESS) {
            // On success the reservation fields are cleared, so the placemark no longer carries a
            // booking.
            placemark.getModelInfo().setReservedUntil(0);
            placemark.getModelInfo().setBookingId(null);
          }
          return status;
        }
      }
    } catch (HttpException e) {
      signOut(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // This is reached after an exception or when the reply lacks a "data" object.
    return CarActionablePlacemarkService.CarActionStatus.ERROR;
  }

  @Override
  protected List<MapLayerPlacemark> fetchPlacemarks(int markerColor) {
    // Lists the account's existing reservations as vehicle placemarks. On any failure it returns
    // whatever was collected so far, possibly an empty list.
    List<MapLayerPlacemark> placemarks = new ArrayList<>();
    BaseOnlineSource source = new BaseOnlineSource(super.getContext(), false);
    source.setSession(accountManager.getSession());
    try {
      source.fetch("https://www.reservauto.net/Scripts/Client/Ajax/Mobile/Login.asp?callback=&URLEnd=URLEnd");
      JSONObject json = source.fetch("https://www.reservauto.net/Scripts/Client/Ajax/MobileApplication/ReservationList.asp?CurrentLanguageID=1").toJson();

      if (json != null) {
        JSONArray jsonArray = json.optJSONArray("data");
        // The pattern is parsed in the default time zone and matches unpadded month and day values
        // such as 3 and 5.
        SimpleDateFormat format = new SimpleDateFormat("yyy/M/d HH:mm:ss");
        if (jsonArray != null) {
          // A reservation is kept if it starts before now plus 43,200,000 ms, which includes
          // reservations already under way.
          long maxTime = System.currentTimeMillis() + 12 * 60 * 60 * 1000; // +12hrs

          for (int i = 0; i < jsonArray.length(); ++i) {
            json = jsonArray.optJSONObject(i);
            if (json != null) {
              // Missing coordinates default to 0.
              double latitude = json.optDouble("Latitude", 0);
              double longitude = json.optDouble("Longitude", 0);
              String bookingId = json.optString("ReservationID");
              // A date that does not match throws ParseException. The generic catch then stops the
              // loop, and the placemarks built so far are returned.
              long startTime = format.parse(json.optString("StartDate")).getTime();
              long endTime = format.parse(json.optString("EndDate")).getTime();
              if (startTime < maxTime)
                placemarks.add(MapLayerPlacemark.CreateCommunautoVehicle(super.getContext(), markerColor, latitude, longitude, bookingId, endTime));
            }
          }
        }
      }
    } catch (HttpException e) {
      signOut(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return placemarks;
  }

  /**
   * The site books a car for a time range only in a session of this service's provider with the
   * layer signed in; before that the layer needs sign-in, which hands the booking back here.
   */
  protected boolean isTimeRequired(MapLayer layer) {
    return isSignedIn(layer) && accountManager.getSessionProvider() == getProviderId();
  }

  @Override
  public boolean hasUsername(int layerId) {
    return accountManager.hasUsername(layerId);
  }

  @Override
  public String getServiceName() {
    return accountManager.getServiceName();
  }

  @Override
  public void signOut(MapLayer sourceLayer) {
    // The remote methods also call this with null after an HttpException.
    accountManager.signOut(sourceLayer);
  }

  private long nextQuarterHour() {
    long current_time = System.currentTimeMillis();
    // Rounds up to a multiple of 900,000 ms since the epoch. For example, 1,000,000 has remainder
    // 100,000 and becomes 1,800,000. Exact multiples are returned unchanged.
    long nextQuarter = current_time % (1000 * 60 * 15) != 0 ? current_time + (1000 * 60 * 15) - current_time % (1000 * 60 * 15) : current_time;
    return nextQuarter;
  }
}
