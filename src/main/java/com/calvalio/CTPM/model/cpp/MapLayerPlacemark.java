/*
 * Models one placemark shown on a map layer: an id and name, an optional position, and annotation,
 * model and cell details held in companion info objects. The static Create* factories turn a
 * reservation response into a reserved-vehicle placemark; most responses are JSON and one is an
 * XML node. Each factory gives the placemark the reserve and pin layouts, a -24 vertical offset,
 * an icon and a reservedUntil time, and most fall back to thirty minutes from now when that time
 * is missing or cannot be parsed. Equality and hashing rest on id and parentId, and parentId is
 * set only through setParent. Position and the layer reference are transient: writeObject and
 * readObject carry the position by hand, while the layer reference comes back null.
 */
package com.calvalio.CTPM.model.cpp;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.calvalio.CTPM.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.json.JSONObject;
import org.w3c.dom.Node;

@Getter
@Setter
@ToString(of = {"id", "name", "position"})
public class MapLayerPlacemark implements Serializable {
  private static final long serialVersionUID = 561755019577128972L;

  // Half of the placemark's identity, with parentId; the factories fill it from a response field,
  // or from a fixed constant in one case.
  private String id;
  private String name;
  // Transient because LatLng is not serializable; written as two doubles by writeObject.
  private transient LatLng position;
  // Title, subtitle, icon, colours and supported layouts used to draw the pin; each factory builds
  // a fresh one.
  private MapLayerAnnotationInfo annotationInfo;
  // Holds the booking id and the reservedUntil timestamp in milliseconds; the factories set these
  // two, and one factory also sets the model id.
  private MapLayerModelInfo modelInfo;
  // Only the full constructor sets this; every factory leaves it null.
  private MapLayerCellInfo cellInfo;

  // Stays 15 until setParent copies the layer's annotation zoom level.
  private int annotationZoomLevel = 15;
  // Id of the owning layer, or -1 before setParent has run; it takes part in equals and hashCode.
  private int parentId = -1;
  // Lombok accessors are turned off, so the layer is reached only through getParent2 and
  // setParent2; being transient, it is null after deserialization and must be set again.
  @Getter(AccessLevel.NONE)
  @Setter(AccessLevel.NONE)
  private transient MapLayer parentLayer;

  public MapLayerPlacemark() {
  }

  // Builds a fully described placemark in one call, creating all three info objects from the flat
  // arguments; the actions argument goes to both the model info and the cell info, and parentId
  // and zoom keep their defaults until setParent.
  public MapLayerPlacemark(String id, String name, double latitude, double longitude, String annotationTitle, String annotationSubtitle, double annotationCenterOffsetX, String annotationIcon, int annotationColor, int annotationIconColor, double annotationCenterOffsetY, int annotationLayoutType, int annotationFlags, int annotationZoom, String modelBookingId, String modelId, String modelName, String modelPlate, long modelReservedUntil, MapLayerAction[] actions, String cellId, MapLayerCellItem[] items) {
    this.id = id;
    this.name = name;
    this.position = new LatLng(latitude, longitude);
    annotationInfo = new MapLayerAnnotationInfo(annotationTitle, annotationSubtitle, annotationCenterOffsetX, annotationIcon, annotationColor, annotationIconColor, annotationCenterOffsetY, annotationLayoutType, annotationFlags, annotationZoom, modelBookingId);
    modelInfo = new MapLayerModelInfo(modelId, modelName, modelPlate, modelReservedUntil, actions);
    cellInfo = new MapLayerCellInfo(cellId, items, actions);
  }

  // Lets a subclass that narrows equality refuse to compare equal with a plain placemark; equals
  // asks the other object, so both sides must agree.
  public boolean canEqual(Object other) {
    return other instanceof MapLayerPlacemark;
  }

  // Placemarks are identified by their id and parent layer only
  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof MapLayerPlacemark)) {
      return false;
    }
    MapLayerPlacemark placemark = (MapLayerPlacemark) other;
    // Asked of the other object so that equality stays symmetric when one side is a subclass
    // overriding canEqual.
    if (!placemark.canEqual(this)) {
      return false;
    }
    String placemarkId = getId();
    String otherId = placemark.getId();
    // Two null ids count as equal, and a null id never equals a non-null one.
    if (placemarkId == null ? otherId != null : !placemarkId.equals(otherId)) {
      return false;
    }
    // Name, position and all info objects are ignored, so a placemark whose annotation or position
    // changed still equals its earlier copy.
    return getParentId() == placemark.getParentId();
  }

  @Override
  public int hashCode() {
    String placemarkId = getId();
    int result = 1;
    // Uses the same two fields as equals so that equal placemarks hash alike; with a null id and
    // parentId -1 the result is (1*59+0)*59-1 = 3480.
    result = result * 59 + (placemarkId == null ? 0 : placemarkId.hashCode());
    result = result * 59 + getParentId();
    return result;
  }

  // Returns whatever setParent2 stored, which may be null; this is separate from setParent, which
  // keeps only the layer's id and zoom.
  public MapLayer getParent2() {
    return parentLayer;
  }

  public void setParent2(MapLayer parentLayer) {
    this.parentLayer = parentLayer;
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Writes every non-transient field first; the boolean then tells readObject whether two
    // doubles follow, so a placemark without a position round-trips with a null position.
    out.defaultWriteObject();
    out.writeBoolean(position != null);
    if (position != null) {
      out.writeDouble(position.latitude);
      out.writeDouble(position.longitude);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Reads must mirror writeObject exactly: default fields, then the flag, then latitude before
    // longitude.
    in.defaultReadObject();
    if (in.readBoolean()) {
      position = new LatLng(in.readDouble(), in.readDouble());
    }
  }

  // Returns null when the feature has no vehicle object; the vehicle's vin becomes the id, while
  // the booking id comes from the feature itself.
  public static MapLayerPlacemark CreateCar2GoVehicle(Context context, JSONObject car2goFeature, int car2goColor) {
    MapLayerPlacemark car2goPlacemark = null;
    JSONObject car2goVehicle = car2goFeature.optJSONObject("vehicle");
    if (car2goVehicle != null) {
      car2goPlacemark = new MapLayerPlacemark();
      car2goPlacemark.setId(car2goVehicle.optString("vin"));
      MapLayerModelInfo car2goModel = new MapLayerModelInfo();
      car2goModel.setBookingId(car2goFeature.optString("bookingId"));
      car2goPlacemark.setModelInfo(car2goModel);
      MapLayerAnnotationInfo car2goAnnotation = new MapLayerAnnotationInfo();
      car2goAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
      car2goAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
      // The fuel value is divided by 100 and truncated, so 7550 gives a title ending in 75%.
      car2goAnnotation.setTitle("car2go: " + ((int) (car2goVehicle.optDouble("fuel") / 100) + "%"));
      car2goAnnotation.setCenterOffsetY(-24);
      car2goAnnotation.setColor(car2goColor);
      car2goAnnotation.setIconColor(0xffffffff);
      car2goAnnotation.setIcon("pin-icon-car2go-reserved");
      car2goPlacemark.setAnnotationInfo(car2goAnnotation);
      JSONObject car2goTime = car2goFeature.optJSONObject("reservationTime");
      if (car2goTime != null) {
        long reservedUntil = car2goTime.optLong("timeInMillis");
        car2goModel.setReservedUntil(reservedUntil);
        // Remaining time in milliseconds; the subtitle is set only while the reservation has not
        // expired, e.g. 600000 ms left gives 10 minutes.
        long reservedValid = reservedUntil - System.currentTimeMillis();
        if (reservedValid > 0) {
          car2goAnnotation.setSubtitle(context.getString(R.string.expires_in_min, (int) reservedValid / 60000L));
        }
      }
      // Without a position object the placemark keeps a null position, so getLatitude,
      // getLongitude and asPlacemark cannot be used on it.
      JSONObject car2goPosition = car2goVehicle.optJSONObject("position");
      if (car2goPosition != null) {
        car2goPlacemark.setPosition(new LatLng(car2goPosition.optDouble("latitude"), car2goPosition.optDouble("longitude")));
      }
    }
    return car2goPlacemark;
  }

  // Unlike most factories, this one always returns a placemark. A non-zero reservedUntil from the
  // caller is used as is; zero means it is derived from the vehicle's Date field.
  public static MapLayerPlacemark CreateAutomobileVehicle(Context context, JSONObject automobileVehicle, int automobileColor, long reservedUntil) {
    MapLayerPlacemark automobilePlacemark = new MapLayerPlacemark();
    automobilePlacemark.setId(automobileVehicle.optString("Id"));
    MapLayerModelInfo automobileModel = new MapLayerModelInfo();
    automobileModel.setBookingId(automobileVehicle.optString("bookingId"));
    automobilePlacemark.setModelInfo(automobileModel);
    MapLayerAnnotationInfo automobileAnnotation = new MapLayerAnnotationInfo();
    automobileAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
    automobileAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
    automobileAnnotation.setTitle("Auto-mobile: " + automobileVehicle.optString("Name"));
    automobileAnnotation.setCenterOffsetY(-24);
    automobileAnnotation.setColor(automobileColor);
    automobileAnnotation.setIconColor(0xffffffff);
    // The model name is compared ignoring case to pick between two icons.
    if ("leaf".equalsIgnoreCase(automobileVehicle.optString("ModelName")))
      automobileAnnotation.setIcon("pin-icon-leaf-reserved");
    else
      automobileAnnotation.setIcon("pin-icon-car-reserved");
    automobilePlacemark.setAnnotationInfo(automobileAnnotation);
    if (reservedUntil == 0) {
      String automobileReservationTime = automobileVehicle.optString("Date");
      if (automobileReservationTime != null) {
        try {
          // Takes the characters from index 7 up to three before the end and reads them as a start
          // time in milliseconds; the reservation is taken to last 1800000 ms (30 minutes) from
          // that start.
          long automobileStart = Long.parseLong(automobileReservationTime.substring(7, automobileReservationTime.length() - 3));
          reservedUntil = automobileStart + 1800000;
        } catch (Exception e) {
          // Any failure, such as a string too short for the substring or a non-numeric slice,
          // falls back to thirty minutes from now.
          reservedUntil = System.currentTimeMillis() + 1800000;
        }
      }
    }
    automobileModel.setReservedUntil(reservedUntil);
    long reservedValid = reservedUntil - System.currentTimeMillis();
    if (reservedValid > 0) {
      automobileAnnotation.setSubtitle(context.getString(R.string.expires_in_min, (int) reservedValid / 60000L));
    }
    // The keys here are capitalised (Position, Lat, Lon), unlike those in the other JSON
    // factories.
    JSONObject position = automobileVehicle.optJSONObject("Position");
    if (position != null) {
      automobilePlacemark.setPosition(new LatLng(position.optDouble("Lat"), position.optDouble("Lon")));
    }
    return automobilePlacemark;
  }

  // Builds from plain values instead of a parsed response, so the position is always set; the id
  // is a fixed constant, so two such placemarks in the same layer are equal.
  public static MapLayerPlacemark CreateCommunautoVehicle(Context context, int communautoColor, double lat, double lon, String reservationId, long reservedUntil) {
    MapLayerPlacemark communautoPlacemark = new MapLayerPlacemark();
    communautoPlacemark.setId("RESERVED_COMMUNAUTO");
    communautoPlacemark.setPosition(new LatLng(lat, lon));

    MapLayerModelInfo communautoModel = new MapLayerModelInfo();
    communautoModel.setBookingId(reservationId);
    communautoPlacemark.setModelInfo(communautoModel);

    MapLayerAnnotationInfo communautoAnnotation = new MapLayerAnnotationInfo();
    communautoAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
    communautoAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
    communautoAnnotation.setTitle("Communauto");
    communautoAnnotation.setCenterOffsetY(-24);
    communautoAnnotation.setColor(communautoColor);
    communautoAnnotation.setIconColor(0xffffffff);
    communautoAnnotation.setIcon("pin-icon-communauto-reserved");
    communautoPlacemark.setAnnotationInfo(communautoAnnotation);

    // Zero means the caller has no expiry, so thirty minutes from now is assumed.
    if (reservedUntil == 0) {
      reservedUntil = System.currentTimeMillis() + 1800000;
    }
    communautoModel.setReservedUntil(reservedUntil);
    long reservedValid = reservedUntil - System.currentTimeMillis();
    if (reservedValid > 0) {
      communautoAnnotation.setSubtitle(context.getString(R.string.expires_in_min, (int) reservedValid / 60000L));
    }
    return communautoPlacemark;
  }

  // Returns null when the feature lacks an item object; the placemark id comes from the feature,
  // while the booking id comes from the item.
  public static MapLayerPlacemark CreatePogoVehicle(Context context, JSONObject pogoFeature, int pogoColor) {
    MapLayerPlacemark pogoPlacemark = null;
    JSONObject pogoVehicle = pogoFeature.optJSONObject("item");
    if (pogoVehicle != null) {
      pogoPlacemark = new MapLayerPlacemark();
      pogoPlacemark.setId(pogoFeature.optString("id"));
      MapLayerModelInfo pogoModel = new MapLayerModelInfo();
      pogoModel.setBookingId(pogoVehicle.optString("id"));
      pogoPlacemark.setModelInfo(pogoModel);
      MapLayerAnnotationInfo pogoAnnotation = new MapLayerAnnotationInfo();
      pogoAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
      pogoAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
      pogoAnnotation.setTitle(context.getString(R.string.reserved_vehicle) + ": " + pogoVehicle.optString("licencePlate"));
      pogoAnnotation.setCenterOffsetY(-24);
      pogoAnnotation.setColor(pogoColor);
      pogoAnnotation.setIconColor(0xffffffff);
      pogoAnnotation.setIcon("pin-icon-car-reserved");
      pogoPlacemark.setAnnotationInfo(pogoAnnotation);
      // The untilUtc text carries no zone, so the parser is pinned to UTC to read it that way.
      SimpleDateFormat pogoTimeInFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      pogoTimeInFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
      // Kept when untilUtc is absent or malformed, since the ParseException below is swallowed.
      long reservedUntil = System.currentTimeMillis() + 1800000;
      try {
        Date pogoReservationDate = pogoTimeInFormat.parse(pogoFeature.optString("untilUtc"));
        reservedUntil = pogoReservationDate.getTime();
      } catch (ParseException e) {
      }
      pogoModel.setReservedUntil(reservedUntil);
      long reservedValid = reservedUntil - System.currentTimeMillis();
      if (reservedValid > 0) {
        pogoAnnotation.setSubtitle(context.getString(R.string.expires_in_min, (int) reservedValid / 60000L));
      }
      JSONObject pogoPosition = pogoVehicle.optJSONObject("latestTripEndPosition");
      if (pogoPosition != null) {
        pogoPlacemark.setPosition(new LatLng(pogoPosition.optDouble("latitude"), pogoPosition.optDouble("longitude")));
      }
    }
    return pogoPlacemark;
  }

  // Returns null for a null node; an XPathExpressionException from any lookup passes on to the
  // caller.
  public static MapLayerPlacemark CreateEvoVehicle(Context context, XPathFactory xpathFactory, Node evoFeature, int evoColor) throws XPathExpressionException {
    MapLayerPlacemark evoPlacemark = null;
    if (evoFeature != null) {
      evoPlacemark = new MapLayerPlacemark();
      // The same text becomes both the placemark id and the booking id.
      String evoCurrentReservationId = xpathFactory.newXPath().evaluate("//Vehicule/Id", evoFeature);
      evoPlacemark.setId(evoCurrentReservationId);
      MapLayerModelInfo evoModel = new MapLayerModelInfo();
      evoModel.setBookingId(evoPlacemark.getId());
      evoPlacemark.setModelInfo(evoModel);
      MapLayerAnnotationInfo evoAnnotation = new MapLayerAnnotationInfo();
      evoAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
      evoAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
      evoAnnotation.setTitle(context.getString(R.string.reserved_vehicle) + ": " + xpathFactory.newXPath().evaluate("//Vehicule/LicensePlate", evoFeature));
      evoAnnotation.setCenterOffsetY(-24);
      evoAnnotation.setColor(evoColor);
      // This is the only factory whose icon colour is not white.
      evoAnnotation.setIconColor(0xff1fbce0);
      evoAnnotation.setIcon("pin-icon-car-reserved");
      evoPlacemark.setAnnotationInfo(evoAnnotation);
      // No time zone is set, so the Date text is read in the device's default zone.
      SimpleDateFormat evoTimeInFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      long reservedUntil = System.currentTimeMillis() + 1800000;
      try {
        String evoReservationTime = xpathFactory.newXPath().evaluate("//Date", evoFeature);
        Date evoReservationDate = evoTimeInFormat.parse(evoReservationTime);
        reservedUntil = evoReservationDate.getTime();
      } catch (ParseException e) {
      }
      evoModel.setReservedUntil(reservedUntil);
      long reservedValid = reservedUntil - System.currentTimeMillis();
      if (reservedValid > 0) {
        evoAnnotation.setSubtitle(context.getString(R.string.expires_in_min, (int) reservedValid / 60000L));
      }
      // Coordinates are parsed strictly: text that is not a number throws NumberFormatException to
      // the caller instead of leaving the position null.
      double lat = Double.parseDouble(xpathFactory.newXPath().evaluate("//Vehicule/Position/Lat", evoFeature));
      double lon = Double.parseDouble(xpathFactory.newXPath().evaluate("//Vehicule/Position/Lon", evoFeature));
      evoPlacemark.setPosition(new LatLng(lat, lon));
    }
    return evoPlacemark;
  }

  // Returns null when the feature or its vehicle object is null.
  public static MapLayerPlacemark CreateEveryrideVehicle(Context context, JSONObject everyrideFeature, int everyrideColor) {
    MapLayerPlacemark everyridePlacemark = null;
    if (everyrideFeature != null) {
      JSONObject everyrideVehicle = everyrideFeature.optJSONObject("vehicle");
      if (everyrideVehicle != null) {
        everyridePlacemark = new MapLayerPlacemark();
        // providerID is first read as a number, where -1 marks it missing or non-numeric; in that
        // case it is read again as a string that defaults to "400".
        String everyrideProviderId = String.valueOf(everyrideFeature.optJSONObject("vehicle").optInt("providerID", -1));
        if ("-1".equals(everyrideProviderId)) {
          everyrideProviderId = everyrideVehicle.optString("providerID", "400");
        }
        // For provider "400" the plates identify the placemark, and any other provider uses
        // virtualRentalID; the provider id is also stored as the model id.
        if ("400".equals(everyrideProviderId)) {
          everyridePlacemark.setId(everyrideVehicle.optString("plates"));
        } else {
          everyridePlacemark.setId(everyrideVehicle.optString("virtualRentalID"));
        }
        MapLayerModelInfo everyrideModel = new MapLayerModelInfo();
        everyrideModel.setBookingId(everyrideFeature.optString("bookingID"));
        everyrideModel.setModelId(everyrideProviderId);
        everyridePlacemark.setModelInfo(everyrideModel);
        MapLayerAnnotationInfo everyrideAnnotation = new MapLayerAnnotationInfo();
        everyrideAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.RESERVE);
        everyrideAnnotation.getSupportedLayouts().add(MapLayerAnnotationInfo.LayoutType.PIN);
        everyrideAnnotation.setTitle(context.getString(R.string.reserved_vehicle) + ": " + everyrideVehicle.optString("plates"));
        everyrideAnnotation.setCenterOffsetY(-24);
        everyrideAnnotation.setColor(everyrideColor);
        everyrideAnnotation.setIconColor(0xffffffff);
        everyrideAnnotation.setIcon("pin-icon-car-reserved");
        everyridePlacemark.setAnnotationInfo(everyrideAnnotation);
        // dateEnd is space-separated local time, read in the Europe/Rome zone.
        SimpleDateFormat everyrideTimeInFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        everyrideTimeInFormat.setTimeZone(TimeZone.getTimeZone("Europe/Rome"));
        long reservedUntil = System.currentTimeMillis() + 1800000;
        try {
          Date everyrideReservationDate = everyrideTimeInFormat.parse(everyrideFeature.optString("dateEnd"));
          reservedUntil = everyrideReservationDate.getTime();
        } catch (ParseException e) {
        }
        everyrideModel.setReservedUntil(reservedUntil);
        long reservedValid = reservedUntil - System.currentTimeMillis();
        if (reservedValid > 0) {
          everyrideAnnotation.setSubtitle(context.getString(R.string.expires_in_min, (int) reservedValid / 60000L));
        }
        // Zero is treated as missing, so if either coordinate is 0.0 the position stays null;
        // non-numeric text throws NumberFormatException.
        double lat = Double.valueOf(everyrideVehicle.optString("geoLat", "0.0"));
        double lon = Double.valueOf(everyrideVehicle.optString("geoLng", "0.0"));
        if (lat != 0.0 && lon != 0.0) {
          everyridePlacemark.setPosition(new LatLng(lat, lon));
        }
      }
    }
    return everyridePlacemark;
  }

  // Copies the layer's id and zoom level but does not keep the layer itself; because parentId
  // feeds equals and hashCode, call this before the placemark is put in a hash-based set or map.
  public void setParent(MapLayer layer) {
    parentId = layer.getId();
    annotationZoomLevel = layer.getAnnotationZoomLevel();
  }

  // Requires a non-null position; the name is passed along even if it is null.
  public Placemark asPlacemark() {
    return new Placemark(name, position.latitude, position.longitude);
  }

  // Like getLongitude, this throws NullPointerException when no position was set.
  public double getLatitude() {
    return position.latitude;
  }

  public double getLongitude() {
    return position.longitude;
  }
}
