/*
 * Builds the get, create and delete booking URLs under one proxy base path; the static fields keep
 * the endpoint that was read when the class first loads.
 */
package com.calvalio.CTPM.data.everyride;

import com.calvalio.CTPM.data.TransitLib;

public class BookingEndpoints {
    public static final String bookingsUrl = getApiBaseUrl() + "getBookings/";
    public static final String createBookingUrl = getApiBaseUrl() + "createBooking/";
    public static final String deleteBookingUrl = getApiBaseUrl() + "deleteBooking/";

    public static String getApiBaseUrl() {
        return TransitLib.getApiEndpoint() + "proxies/everyride/";
    }
}
