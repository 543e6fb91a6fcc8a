/*
 * Holds the outcome of a nearby query: an optional error, the services found, a type flag and
 * three booleans. The int constructor maps a numeric error code onto ErrorType, equals and
 * hashCode cover every field, and filterServicesForWearable trims the service list in place.
 */
package com.calvalio.CTPM.model.cpp;

import com.calvalio.CTPM.model.ErrorType;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString
public class NearbyResult implements Serializable {
  private static final long serialVersionUID = -8445320885056568932L;
  /**
   * Values for the type field, which starts at NEARBY.
   */
  public static int NEARBY = 0, UPDATE = 1;

  @Getter @Setter private ErrorType error;
  @Getter @Setter private NearbyService[] services;
  @Getter @Setter private int type = 0;
  @Getter @Setter private boolean containsInactives;
  @Getter private boolean hasCrowdsource;
  @Getter @Setter private boolean delivered;

  public NearbyResult() {
  }

  public NearbyResult(int errorCode, NearbyService[] services, boolean hasCrowdsource) {
    // Codes are one-based, so code 3 maps to values()[2]; 99 maps to REGION_IN_FLAGSHIP, and any
    // other code, including 0, leaves error null.
    if (errorCode > 0 && errorCode < ErrorType.values().length) {
      this.error = ErrorType.values()[errorCode - 1];
    } else if (errorCode == 99) {
      this.error = ErrorType.REGION_IN_FLAGSHIP;
    }
    this.services = services;
    this.hasCrowdsource = hasCrowdsource;
  }

  public boolean canEqual(Object other) {
    return other instanceof NearbyResult;
  }

  @Override
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    }
    if (!(other instanceof NearbyResult)) {
      return false;
    }
    NearbyResult result = (NearbyResult) other;
    if (!result.canEqual(this)) {
      return false;
    }
    ErrorType resultError = getError();
    ErrorType otherError = result.getError();
    if (resultError == null ? otherError != null : !resultError.equals(otherError)) {
      return false;
    }
    // Compares services element by element, and nested arrays deeply, so two results holding equal
    // services in separate arrays are equal.
    if (!Arrays.deepEquals(getServices(), result.getServices())) {
      return false;
    }
    if (getType() != result.getType()) {
      return false;
    }
    if (isContainsInactives() != result.isContainsInactives()) {
      return false;
    }
    if (isHasCrowdsource() != result.isHasCrowdsource()) {
      return false;
    }
    return isDelivered() == result.isDelivered();
  }

  @Override
  public int hashCode() {
    ErrorType resultError = getError();
    int result = 1;
    result = result * 59 + (resultError == null ? 0 : resultError.hashCode());
    result = result * 59 + Arrays.deepHashCode(getServices());
    result = result * 59 + getType();
    // 79 and 97 stand for true and false, so each boolean changes the hash.
    result = result * 59 + (isContainsInactives() ? 79 : 97);
    result = result * 59 + (isHasCrowdsource() ? 79 : 97);
    result = result * 59 + (isDelivered() ? 79 : 97);
    return result;
  }

  /**
   * Written by hand because Lombok generates only a getter for this field.
   */
  public void setHasCrowdsource(boolean hasCrowdsource) {
    this.hasCrowdsource = hasCrowdsource;
  }

  // Keeps at most the first five routes; unused slots stay null
  public void filterServicesForWearable() {
    // The result is always a five-slot array with non-route services dropped; for example, [route,
    // other, route] becomes [route, route, null, null, null], so callers must allow for null
    // entries.
    NearbyService[] routes = new NearbyService[5];
    int count = 0;
    for (NearbyService nearbyService : services) {
      if (nearbyService instanceof NearbyRoute) {
        routes[count++] = nearbyService;
        if (count >= 5) {
          break;
        }
      }
    }
    services = routes;
  }

  /**
   * Returns the same value as the Lombok getter isHasCrowdsource.
   */
  public boolean hasCrowdsource() {
    return hasCrowdsource;
  }
}
