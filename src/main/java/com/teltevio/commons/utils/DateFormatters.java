/*
 * Formats a date in the long localized style of the given locale, using java.time's
 * DateTimeFormatter.
 */
package com.teltevio.commons.utils;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public class DateFormatters {

    public static String formatLongDate(LocalDate date, Locale locale) {
        return DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale).format(date);
    }
}
