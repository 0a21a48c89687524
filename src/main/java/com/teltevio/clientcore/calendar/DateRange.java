/*
 * Immutable value holding a selected day and a from/to window; shifting returns a new instance,
 * and range checks count both bounds as inside.
 */
package com.teltevio.clientcore.calendar;

import java.time.LocalDate;

/* --------------------------------------------------------------------------------------------------------------------
 * DATE RANGE
 * ==================================================================================================================== */
public class DateRange {

    private final LocalDate _selectedDate;
    private final LocalDate _dateFrom;
    private final LocalDate _dateTo;

    public DateRange(LocalDate selectedDate, LocalDate dateFrom, LocalDate dateTo) {
        _selectedDate = selectedDate;
        _dateFrom = dateFrom;
        _dateTo = dateTo;
    }

    /**
     * Shifts all three dates by the same signed day count, so the selection keeps its place in the
     * window; -7 moves everything a week earlier.
     */
    public DateRange moveSelectedDayByDays(int nbrDays) {
        LocalDate newSelectedDate = _selectedDate.plusDays(nbrDays);
        LocalDate from = _dateFrom.plusDays(nbrDays);
        LocalDate to = _dateTo.plusDays(nbrDays);
        return new DateRange(newSelectedDate, from, to);
    }

    public LocalDate getSelectedDate() {
        return _selectedDate;
    }

    public LocalDate getFrom() {
        return _dateFrom;
    }

    public LocalDate getTo() {
        return _dateTo;
    }

    /**
     * Compares only the bounds and ignores the selected date; a null argument gives false.
     */
    public boolean isSameRange(DateRange range) {
        if (range == null) {
            return false;
        }
        return range.getFrom().isEqual(_dateFrom) && range.getTo().isEqual(_dateTo);
    }

    /**
     * Both ends count as inside: with from on day 1 and to on day 7, days 1 and 7 return true and
     * day 8 returns false.
     */
    public boolean isInRange(LocalDate date) {
        if (date.isAfter(_dateFrom) && date.isBefore(_dateTo)) {
            return true;
        }
        if (date.isEqual(_dateFrom) || date.isEqual(_dateTo)) {
            return true;
        }
        return false;
    }

}
