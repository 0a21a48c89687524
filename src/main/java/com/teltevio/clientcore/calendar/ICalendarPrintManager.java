/*
 * Outputs loaded calendar content for a from/to window, either by printing or by copying it to the
 * clipboard; both methods may throw.
 */
package com.teltevio.clientcore.calendar;

import java.time.LocalDate;

public interface ICalendarPrintManager {
    void printCalendar(CalendarContent content, LocalDate dateFrom, LocalDate dateTo) throws Exception;
    void copyCalendarToClipboard(CalendarContent content, LocalDate dateFrom, LocalDate dateTo) throws Exception;
}
