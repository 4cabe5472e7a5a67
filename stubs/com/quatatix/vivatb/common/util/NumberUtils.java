// Stand-in for the ad mediation SDK base (com.quatatix.vivatb), which no registry serves:
// parses an int from a number or its text, 0 when it is neither.
package com.quatatix.vivatb.common.util;

public class NumberUtils {

    public static int parseInt(Object value) {
        if (value instanceof Number) return ((Number) value).intValue();
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
