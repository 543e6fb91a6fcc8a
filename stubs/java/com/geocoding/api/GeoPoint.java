// Stand-in for the geocoding client library: com.geocoding.api.GeoPoint (not served by any registry).
package com.geocoding.api;

/**
 * One geocoding result: coordinates and address parts.
 */
public class GeoPoint {
    private final double latitude;
    private final double longitude;
    private final String formattedAddress;
    private final String streetNumber;
    private final String route;
    private final String subLocality;
    private final String locality;
    private final String postalCode;
    private final String country;
    private final String countryCode;

    public GeoPoint(double latitude, double longitude, String formattedAddress, String streetNumber, String route,
                    String subLocality, String locality, String postalCode, String country, String countryCode) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.formattedAddress = formattedAddress;
        this.streetNumber = streetNumber;
        this.route = route;
        this.subLocality = subLocality;
        this.locality = locality;
        this.postalCode = postalCode;
        this.country = country;
        this.countryCode = countryCode;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getStreetNumber() {
        return streetNumber;
    }

    public String getRoute() {
        return route;
    }

    public String getSubLocality() {
        return subLocality;
    }

    public String getLocality() {
        return locality;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    @Override
    public String toString() {
        return formattedAddress + " @" + latitude + "," + longitude;
    }
}
