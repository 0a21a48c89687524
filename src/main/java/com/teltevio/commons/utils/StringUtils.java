/*
 * Turns null into "" so callers can skip null checks.
 */
package com.teltevio.commons.utils;

public class StringUtils {

    public static String getStringValue(String value) {
        return value == null ? "" : value;
    }
}
