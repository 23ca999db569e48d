package com.valvavik.pss.util;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class FormatUtils {

    /**
     * Rounds to two decimals through DecimalFormat's text output, which uses the default rounding
     * (HALF_EVEN) and a dot as decimal separator in every locale. Example: "2.345" gives 2.34,
     * and 0.5 formats as ".50" with no leading zero. Throws on null or non-numeric input.
     */
    public static Double roundCurrency(String value) {

        DecimalFormat currencyFormatter = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)); //$NON-NLS-1$

        return Double.parseDouble(currencyFormatter.format(Double
                .parseDouble(value)));
    }

    public static String reformatDate(String value,
                                      String fromPattern,
                                      String toPattern) {

        DateFormat df = new SimpleDateFormat(fromPattern);
        DateFormat df2 = new SimpleDateFormat(toPattern);
        String date = ""; //$NON-NLS-1$

        try {
            // Returns "" when value does not match fromPattern.
            date = df2.format(df.parse(value));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    public static String formatDate(Date date, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(date);
    }

    /**
     * Replace item in array, and rejoin with commas
     */
    public static String replaceAndJoin(String[] values,
                                        String selectedValue,
                                        String newValue) {

        String value = ""; //$NON-NLS-1$

        if (values.length <= 0) {
            return value;
        }

        // Every entry equal to selectedValue is replaced, not just the first. The caller's array
        // is changed in place.
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(selectedValue)) {
                values[i] = newValue;
            }

            // A comma goes after every entry except the last. Example: {"a","b"} with b replaced
            // by c gives "a,c".
            value += values[i]
                    + ((values.length - 1) > i ? (",") : ("")); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return value;
    }

    /**
     * Utils: Check if selectedValue is contained in a comma-delimited string
     */
    public static boolean containsItem(String commaDeliminatedValue,
                                       String selectedValue) {

        boolean isContained = false;
        if (commaDeliminatedValue != null
                && commaDeliminatedValue.trim().length() > 0) {
            // Entries are not trimmed, so "a, b" does not contain "b".
            String[] node_values = commaDeliminatedValue.split(",");

            for (int i = 0; i < node_values.length; i++) {
                if (node_values[i].equals(selectedValue)) {
                    isContained = true;
                    break;
                }
            }
        }

        return isContained;
    }

    /**
     * Parses the date string and formats it again with the same pattern
     */
    public static String normalizeDate(String dateString, String pattern) {
        String date = ""; //$NON-NLS-1$
        DateFormat df = new SimpleDateFormat(pattern);
        try {
            date = df.format(df.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return date;
    }

    /**
     * Check if string is null or white space
     */
    public static boolean isBlank(String str) {
        return str == null
                || str.trim().length() <= 0;
    }

    /**
     * Check if string is null or spaces or 0
     */
    public static boolean isZeroValue(String str) {
        // Only these exact spellings count as zero. "0.00" and "00" do not.
        return str == null
                || str.trim().length() <= 0
                || str.trim().equals("0")
                || str.trim().equals("0.0")
                || str.trim().equals(".0")
                || str.trim().equals(".")
                || str.trim().equals("0.");
    }

}
