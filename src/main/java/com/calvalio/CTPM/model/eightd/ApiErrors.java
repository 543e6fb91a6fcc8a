/*
 * Turns an error reply from the service into one readable, localized message. An instance is built
 * from a JSON array of errors, from a status code, or empty. Each array entry becomes a (field,
 * code) pair. getMessage joins one line per pair. The codes for a bad format and a missing value
 * name the field through getFieldLabel, and other codes map through getErrorCodeMessage. Without a
 * list, status 402 gives the payment-failed text. A generic message naming the layer covers
 * anything still empty.
 */
package com.calvalio.CTPM.model.eightd;

import android.content.Context;
import android.support.v4.util.Pair;

import com.calvalio.CTPM.R;
import com.calvalio.CTPM.data.crypto.EightDSource;
import com.calvalio.CTPM.model.cpp.MapLayer;
import com.calvalio.CTPM.util.NumberFormatUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiErrors {
    /**
     * One (field, code) pair per error, where field is null for bare string errors. It stays null
     * when built from a status or with no arguments.
     */
    private List<Pair<String, String>> fieldErrors;
    private int statusCode;

    /**
     * Null entries and entries that are neither objects nor strings are skipped, so the list may
     * be shorter than the array. statusCode stays 0 here.
     */
    public ApiErrors(JSONArray array) {
        fieldErrors = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            Object opt = array.opt(i);
            if (opt != null) {
                if (opt instanceof JSONObject) {
                    fieldErrors.add(parseFieldError((JSONObject) opt));
                } else if (opt instanceof String) {
                    // A bare string is taken as an error code with no field attached.
                    fieldErrors.add(new Pair<>(null, (String)opt));
                }
            }
        }
    }

    /**
     * fieldErrors stays null, which makes getMessage use the status branch instead of the list.
     */
    public ApiErrors(int status) {
        statusCode = status;
    }

    /**
     * Missing "field" or "code" keys come back as empty strings from optString. For example,
     * {"field":"address.street","code":"MANDATORY"} becomes ("street", "MANDATORY").
     */
    private Pair<String, String> parseFieldError(JSONObject obj) {
        String field = obj.optString("field");
        String code = obj.optString("code");
        if (!NumberFormatUtils.isEmpty(field)) {
            // Keep only the last segment of a dotted field path
            String[] fields = field.split("\\.");
            // A field made only of dots splits into a zero-length array, so the guard leaves such
            // a field unchanged.
            if (fields.length > 0) {
                field = fields[fields.length - 1];
            }
        }
        return new Pair<>(field, code);
    }

    /**
     * Both fieldErrors and a usable status are absent, so getMessage can only return the generic
     * unknown-error text.
     */
    public ApiErrors() {
        statusCode = 0;
    }

    /**
     * layer supplies only the name used in the fallback text.
     */
    public String getMessage(Context context, MapLayer layer) {
        StringBuilder builder = new StringBuilder();
        if (fieldErrors != null) {
            for (Pair<String, String> pair : fieldErrors) {
                // Entries are separated by newlines. A code with no known text adds an empty
                // string but still gets its separator.
                if (builder.length() > 0) {
                    builder.append("\n");
                }

                if ("INVALID_FORMAT".equals(pair.second)) {
                    builder.append(context.getString(R.string.field_format_is_invalid, getFieldLabel(context, pair.first)));
                } else if ("MANDATORY".equals(pair.second)) {
                    builder.append(context.getString(R.string.field_is_mandatory, getFieldLabel(context, pair.first)));
                } else {
                    builder.append(getErrorCodeMessage(context, pair.second));
                }
            }
        } else if (statusCode == 402) {
            builder.append(context.getString(R.string.credit_card_payment_failed));
        }

        // This is reached for an empty list, for a single unknown code, for a status other than
        // 402, and for the no-argument form.
        if (builder.length() == 0) {
            builder.append(context.getString(R.string.unknown_error_communicating_with_service, layer.getName()));
        }
        return builder.toString();
    }

    /**
     * Keys with no known label are returned unchanged. Both expiration month and year share the
     * expiration-date label.
     */
    private String getFieldLabel(Context context, String key) {
        switch (key) {
            case "street":
                return context.getString(R.string.street);
            case "city":
                return context.getString(R.string.city);
            case "countryRegion":
                return context.getString(R.string.region);
            case "country":
                return context.getString(R.string.country);
            case "postalCode":
                return context.getString(R.string.zip_code);
            case "firstName":
                return context.getString(R.string.first_name);
            case "lastName":
                return context.getString(R.string.last_name);
            case "email":
                return context.getString(R.string.email);
            case "phoneNumber":
                return context.getString(R.string.phone_number);
            case "password":
                return context.getString(R.string.password);
            case "number":
                return context.getString(R.string.credit_card_number);
            case "holderName":
                return context.getString(R.string.name_on_card);
            case "expirationMonth":
                return context.getString(R.string.expiration_date);
            case "expirationYear":
                return context.getString(R.string.expiration_date);
            case "securityCode":
                return context.getString(R.string.cvv);
            default:
                return key;
        }
    }

    /**
     * Unlisted codes return an empty string, which lets getMessage fall back to its generic text
     * when nothing else was added.
     */
    private String getErrorCodeMessage(Context context, String key) {
        switch (key) {
            case "CREDIT_CARD_NON_UNIQUE":
                return context.getString(R.string.credit_card_is_not_unique);
            case "CREDIT_CARD_INVALID_NUMBER":
                return context.getString(R.string.credit_card_number_is_invalid);
            case "CREDIT_CARD_INVALID_SECURITY_CODE":
                return context.getString(R.string.cvv_is_invalid);
            case "CREDIT_CARD_INVALID_TYPE":
                return context.getString(R.string.credit_card_type_is_invalid);
            case "CREDIT_CARD_EXPIRED":
                return context.getString(R.string.credit_card_expired);
            case "PASSWORD_INVALID_CHARSET":
                return context.getString(R.string.password_is_invalid);
            case "PASSWORD_IS_LIKE_EMAIL":
                return context.getString(R.string.password_is_like_email);
            case "EMAIL_ALREADY_USED":
                return context.getString(R.string.account_exists_with_email);
            case "UNSUPPORTED_COUNTRY_CODE":
                return context.getString(R.string.country_is_not_supported);
            case "UNSUPPORTED_COUNTRY_REGION_CODE":
                return context.getString(R.string.region_is_not_supported);
            case "POSTAL_CODE_INVALID_REGION":
                return context.getString(R.string.postal_code_invalid_for_region);
            case "CANNOT_PURCHASE_SUBSCRIPTION_FOR_MEMBER":
                return context.getString(R.string.cannot_purchase_subscription_for_member);
            case "MEMBER_IS_TOO_YOUNG":
                return context.getString(R.string.member_is_too_young);
            case "MEMBER_TOO_YOUNG_TO_JOIN_WITHOUT_CONTACTING_CUSTOMER_SERVICE":
                return context.getString(R.string.member_is_too_young_without_contact);
            case "SCHEME_SUSPENDED":
                return context.getString(R.string.scheme_suspended);
            case "SEASON_NOT_STARTED":
                return context.getString(R.string.season_not_started);
            case "STATION_PLANNED":
                return context.getString(R.string.station_planned);
            case "STATION_OUT_OF_SERVICE":
                return context.getString(R.string.station_out_of_service);
            case "STATION_DISCONNECTED":
                return context.getString(R.string.station_disconnected);
            case "NO_BIKE_AVAILABLE":
                return context.getString(R.string.no_bike_available);
            case "TERMS_AND_CONDITIONS_NOT_ACCEPTED":
                return context.getString(R.string.terms_and_conditions_not_accepted);
            case "RENTAL_ALREADY_IN_PROGRESS":
                return context.getString(R.string.rental_already_in_progress);
            case "MINIMUM_WAIT_TIME_BETWEEN_RENTALS":
                // Delay is in milliseconds; shown in minutes, 3 when unknown
                Plan plan = EightDSource.getInstance(context).getPlan();
                // Integer division truncates the value. For example, 120000 ms gives 2 minutes,
                // while 30000 ms gives 0, which is then replaced by 3.
                int delay = (plan != null ? plan.getDelayBetweenRentals() : 0) / 60000;
                return context.getString(R.string.minimum_wait_time_between_rentals, (delay > 0 ? delay : 3));
            case "SUBSCRIPTION_EXPIRED":
                return context.getString(R.string.subscription_expired);
            case "SUBSCRIPTION_CANCELLED":
                return context.getString(R.string.subscription_cancelled);
            case "EMAIL_INVALID":
                return context.getString(R.string.invalid_email);
            default:
                return "";
        }
    }

    /**
     * Only the code of each pair is checked, whatever field it is attached to.
     */
    public boolean hasEmailAlreadyUsed() {
        for (Pair<String, String> pair : fieldErrors) {
            if ("EMAIL_ALREADY_USED".equals(pair.second)) {
                return true;
            }
        }
        return false;
    }
}
