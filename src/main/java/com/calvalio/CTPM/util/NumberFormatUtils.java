package com.calvalio.CTPM.util;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Text helpers for numbers and amounts, plus the empty-text test used everywhere.
 */
public class NumberFormatUtils {
    private NumberFormatUtils() {
    }

    /**
     * True for null or zero-length text (a String, an Editable or any other CharSequence).
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * An amount in the currency of the device's locale, with cents: "$12.50".
     */
    public static String formatCurrency(double amount) {
        // A new format for every call: NumberFormat instances are not thread-safe, and the default
        // locale can change while the app runs.
        return NumberFormat.getCurrencyInstance(Locale.getDefault()).format(amount);
    }

    /**
     * An amount in the currency of the device's locale, rounded to whole units: "$12".
     */
    public static String formatWholeCurrency(double amount) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        // With no fraction digits, rounding is half-even: 12.5 gives "$12" and 13.5 gives "$14".
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(0);
        return format.format(amount);
    }

    /**
     * A number with at most the given count of decimals, grouped as the locale groups digits:
     * formatNumber(1234, 2) gives "1,234".
     */
    public static String formatNumber(long number, int maximumFractionDigits) {
        // Grouping follows the locale: 1234 gives "1,234" in English and "1.234" in German.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMaximumFractionDigits(maximumFractionDigits);
        return format.format(number);
    }
}
