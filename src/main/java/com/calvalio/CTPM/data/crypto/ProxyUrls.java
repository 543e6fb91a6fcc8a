/*
 * Builds a layer's proxied API URLs by appending fixed paths to a per-layer base made of an API
 * root followed by proxies/8d/ and the layer id.
 */
package com.calvalio.CTPM.data.crypto;

import com.calvalio.CTPM.data.TransitLib;
import com.calvalio.CTPM.model.cpp.MapLayer;

public class ProxyUrls {
  public static String getConfigUrl(MapLayer layer) {
    return getBaseUrl(layer) + "config";
  }

  public static String getLoginUrl(MapLayer layer) {
    return getBaseUrl(layer) + "login";
  }

  public static String getMemberUrl(MapLayer layer) {
    return getBaseUrl(layer) + "member";
  }

  public static String getSubscriptionTypesUrl(MapLayer layer, boolean renewal) {
    // The renewal flag only switches the last path segments between renewal and registration.
    return renewal ?
        getBaseUrl(layer) + "subscription/types/renewal/mobile" :
        getBaseUrl(layer) + "subscription/types/registration/mobile";
  }

  public static String getMemberValidateAddUrl(MapLayer layer) {
    // The member path gets a slash before the suffix, giving .../member/validate/add.
    return getMemberUrl(layer) + "/validate/add";
  }

  public static String getSignupUrl(MapLayer layer) {
    return getBaseUrl(layer) + "signup";
  }

  public static String getQuotationOrSubscriptionUrl(MapLayer layer, boolean quotation) {
    return getBaseUrl(layer) + (quotation ? "quotation" : "subscription");
  }

  public static String getSignupValidateCreditCardUrl(MapLayer layer) {
    return getBaseUrl(layer) + "signup/validate/credit_card";
  }

  public static String getRentUrl(MapLayer layer) {
    return getBaseUrl(layer) + "rent";
  }

  public static String getCountryShippingOrBillingUrl(MapLayer layer, boolean shipping) {
    return getBaseUrl(layer) + (shipping ? "/country/shipping" : "/country/billing");
  }

  public static String getTermsAndConditionsUrl(MapLayer layer) {
    return getBaseUrl(layer) + "terms-and-conditions";
  }

  private static String getBaseUrl(MapLayer layer) {
    String url = TransitLib.getSecureApiEndpoint();
    // staging endpoints are used as they are
    if (!url.contains("staging")) {
      // Any endpoint whose text lacks "staging" is replaced by this fixed v3 root.
      url = "https://api-s.appserver.example/v3/";
    }
    return url + "proxies/8d/" + layer.getId() + "/";
  }
}
