/*
 * Holds the reservation service's endpoint addresses and builds the request body for a reservation
 * request and the offers address for a given request id.
 */
package com.calvalio.CTPM.data.pogo;

public class PogoUrls {

    public static final String RESERVATION_REQUEST_URL = "https://reservations.carshare.example:8780/rest/8/v1/ReservationRequests";
    public static final String USER_PROFILE_URL = "https://reservations.carshare.example:8780/rest/8/v1/Profile";
    public static final String RESERVATIONS_URL = "https://reservations.carshare.example:8780/rest/8/v1/Reservations";
    private static final String RESERVATION_OFFERS_URL = "https://reservations.carshare.example:8780/rest/8/v1/ReservationOffers";

    /**
     * Puts fixed cityId and reservationType values first, then appends both ids exactly as passed.
     */
    public static String reservationRequestBody(String customerId, String placemarkId) {
        return "cityId=11&reservationType=14&customerId=" + customerId + "&itemId=" + placemarkId;
    }

    /**
     * The offers address is private, so callers reach it only here, always with a requestId query
     * parameter.
     */
    public static String offersUrl(String reservationRequestId) {
        return RESERVATION_OFFERS_URL + "?requestId=" + reservationRequestId;
    }
}
