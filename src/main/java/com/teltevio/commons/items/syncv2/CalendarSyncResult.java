/*
 * Returns the outcome of a calendar sync: the last revision held by SyncResult, plus two lists of
 * id-revision pairs, one for meal recipes and one for calendar notes.
 */
package com.teltevio.commons.items.syncv2;

import java.util.List;

public class CalendarSyncResult extends SyncResult {
    private final List<SynchedItemRevision> _synchedMealRecipesRevisions;
    private final List<SynchedItemRevision> _synchedCalendarNotesRevisions;

    /**
     * Stores both lists as given without copying, so later changes made by the caller show through
     * the getters.
     */
    public CalendarSyncResult(long lastRevision, List<SynchedItemRevision> mealRecipesRevisions,
                              List<SynchedItemRevision> calendarNotesRevisions) {
        super(lastRevision);
        _synchedMealRecipesRevisions = mealRecipesRevisions;
        _synchedCalendarNotesRevisions = calendarNotesRevisions;
    }

    public List<SynchedItemRevision> getSynchedMealRecipesRevisions() {
        return _synchedMealRecipesRevisions;
    }

    public List<SynchedItemRevision> getSynchedCalendarNotesRevisions() {
        return _synchedCalendarNotesRevisions;
    }
}
