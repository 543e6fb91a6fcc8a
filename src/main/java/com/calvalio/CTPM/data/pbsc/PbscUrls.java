/*
 * Builds the web addresses for a bike-sharing proxy API, one method per endpoint. Every address
 * starts from one base built from the app's secure API endpoint plus the map layer's id. Each
 * method then appends its own path. The plan and agreement paths also carry a two-letter language
 * code taken from the device locale. The gift-certificate and fee-sum addresses add an escaped
 * value or a query string.
 */
package com.calvalio.CTPM.data.pbsc;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.util.IoUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class PbscUrls {

    public static String authenticationUrl(MapLayer layer) {
        return baseUrl(layer) + "authenticate";
    }

    public static String signupUrl(MapLayer layer) {
        return baseUrl(layer) + "public/signup";
    }

    public static String plansUrl(MapLayer layer, String stationCode) {
        // The path segment comes from languageCode, so a French device gets
        // "public/plans/fr?station=" followed by the station code as given.
        return baseUrl(layer) + "public/plans/" + languageCode() + "?station=" + stationCode;
    }

    public static String validateMemberUrl(MapLayer layer) {
        return baseUrl(layer) + "public/validateMember";
    }

    public static String serverTimeUrl(MapLayer layer) {
        return baseUrl(layer) + "public/server-time";
    }

    public static String memberPlanUrl(String userId, MapLayer layer) {
        return baseUrl(layer) + "members/" + userId + "/plan";
    }

    public static String rideCodesUrl(String userId, MapLayer layer) {
        return baseUrl(layer) + "members/" + userId + "/ride-codes";
    }

    public static String planAgreementUrl(String planCode, MapLayer layer) {
        return baseUrl(layer) + "public/plans/" + planCode + "/agreement/" + languageCode();
    }

    public static String giftCertificateUrl(String giftCertificate, MapLayer layer) {
        try {
            // URLEncoder escapes reserved characters and turns spaces into '+'. If encoding
            // throws, the raw value is appended instead, so a URL is always returned.
            return baseUrl(layer) + "public/gift-certificates/" + URLEncoder.encode(giftCertificate, "UTF-8");
        } catch (Exception e) {
            return baseUrl(layer) + "public/gift-certificates/" + giftCertificate;
        }
    }

    public static String feeSumUrl(String planCode, int bikeCount, String giftCertificate, MapLayer layer) {
        String url = baseUrl(layer) + "public/plans/" + planCode + "/feesum?";
        // "nobike" is always sent, and "giftno" only when a certificate is given. For 2 bikes and
        // no certificate the query holds only nobike=2. A HashMap fixes no parameter order.
        Map<String, String> params = new HashMap<>();
        params.put("nobike", bikeCount + "");
        if (giftCertificate != null) {
            params.put("giftno", giftCertificate);
        }

        // The base already ends in '?', so the built query string is appended directly.
        return url + IoUtils.buildQueryString(params);
    }

    public static String languageCode() {
        // Matching uses contains rather than equals: "fr" gives "fr", "es" gives "es", and
        // anything else, such as "de", falls back to "en".
        String language = Locale.getDefault().getLanguage();
        if (language.contains("fr")) {
            return "fr";
        } else if (language.contains("es")) {
            return "es";
        } else {
            return "en";
        }
    }


    private static String baseUrl(MapLayer layer) {
        String endpoint = TransitLib.getSecureApiEndpoint();
        // Only staging endpoints are used as configured; all others go to the production API.
        if (!endpoint.contains("staging")) {
            endpoint = "https://api-s.citymobility.example/v3/";
        }

        // The trailing slash lets every caller append a relative path. For example, layer id 12
        // gives the endpoint followed by "proxies/pbsc/12/".
        return endpoint + "proxies/pbsc/" + layer.getId() + "/";
    }
}
