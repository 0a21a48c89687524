/*
 * A calendar entry for a day and a meal that holds a typed text note, with entity id, revision and
 * local change flag inherited from ClientSyncedEntity. PBEntitiesEncoder sends the day as text and
 * the meal and note type as their int values.
 */
package com.teltevio.commons.items;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;

/** A note or the guests of a meal in the calendar: at most one of each type per meal. */
public class CalendarNote extends ClientSyncedEntity {

    /** Stored by value. */
    public enum NoteType {
        GENERIC_NOTE(0),
        GUESTS(1);

        private final int _val;

        NoteType(int val) {
            _val = val;
        }

        public int getVal() {
            return _val;
        }

        /**
         * Searches values() for the matching int, e.g. 1 gives GUESTS; any other value, such as 2,
         * throws IllegalArgumentException rather than returning null.
         */
        public static NoteType fromValue(int val) {
            for (NoteType v : values()) {
                if (v._val == val)
                    return v;
            }
            throw new IllegalArgumentException("No NoteType of value " + val);
        }
    }

    private LocalDate _day;
    private Meal _meal;
    private NoteType _noteType;
    private String _note;

    public CalendarNote() {
    }

    /**
     * The entity id, revision and change flag keep the defaults of ClientSyncedEntity.
     */
    public CalendarNote(LocalDate day, Meal meal, NoteType noteType, String note) {
        _day = day;
        _meal = meal;
        _noteType = noteType;
        _note = note;
    }

    public LocalDate getDay() {
        return _day;
    }

    public void setDay(LocalDate day) {
        _day = day;
    }

    public Meal getMeal() {
        return _meal;
    }

    public void setMeal(Meal meal) {
        _meal = meal;
    }

    public NoteType getNoteType() {
        return _noteType;
    }

    public void setNoteType(NoteType noteType) {
        _noteType = noteType;
    }

    public String getNote() {
        return _note;
    }

    public void setNote(String note) {
        _note = note;
    }

    /**
     * True only when the note has a non-whitespace character; a null, empty or blank note counts
     * as no content.
     */
    public boolean getHasContent() {
        return StringUtils.isNotBlank(_note);
    }
}
