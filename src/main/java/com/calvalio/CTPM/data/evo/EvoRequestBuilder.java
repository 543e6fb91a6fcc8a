/*
 * Each public builder concatenates escaped parameter elements in a fixed order and hands them,
 * with the operation name, to envelope. Envelope wraps them in the operation element inside a SOAP
 * Body. The builders share no state, so calls may come in any order and from any thread.
 */
package com.calvalio.CTPM.data.evo;

/**
 * Builds the SOAP 1.1 bodies that EvoBookingService posts to the front-office service: a login,
 * then the current-booking, create-booking and cancel-booking calls, which carry the user token
 * and user id the login returned. Values are XML-escaped.
 */
public class EvoRequestBuilder {
    /**
     * Every operation element declares this as its default namespace, so the unprefixed parameter
     * elements inside it inherit it as well.
     */
    private static final String NAMESPACE = "http://tempuri.org/";

    private EvoRequestBuilder() {
    }

    public static String buildLoginRequest(String login, String password) {
        return envelope("ValidateLogin",
                element("login", login) + element("password", password));
    }

    public static String buildCurrentBookingRequest(String userToken, String userId) {
        return envelope("CurrentBooking",
                element("userToken", userToken) + element("userId", userId));
    }

    public static String buildCreateBookingRequest(String userToken, String userId, String vehicleId) {
        return envelope("CreateBooking",
                element("userToken", userToken) + element("userId", userId) + element("vehicleId", vehicleId));
    }

    public static String buildCancelBookingRequest(String userToken, String userId, String vehicleId) {
        return envelope("CancelBooking",
                element("userToken", userToken) + element("userId", userId) + element("vehicleId", vehicleId));
    }

    /**
     * The operation name goes in unescaped, so only the fixed names passed by the builders above
     * belong here.
     */
    private static String envelope(String operation, String parameters) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
                + " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body>"
                + "<" + operation + " xmlns=\"" + NAMESPACE + "\">"
                + parameters
                + "</" + operation + ">"
                + "</soap:Body>"
                + "</soap:Envelope>";
    }

    /**
     * Only the value is escaped; the name is inserted as is.
     */
    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        // A null value yields an empty element, e.g. element("userId", null) gives
        // "<userId></userId>".
        if (value == null) {
            return "";
        }
        // The capacity is only a starting size; the builder grows when entities lengthen the text.
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // For example, "a<b&c" becomes "a&lt;b&amp;c"; any other character is copied
            // unchanged.
            switch (c) {
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '&': out.append("&amp;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
