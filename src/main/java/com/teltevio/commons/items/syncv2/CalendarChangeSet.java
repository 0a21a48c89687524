/*
 * Groups calendar changes, meal recipes and notes, together with a public server timestamp that
 * the constructor does not set.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.CalendarNote;

import java.util.List;

public class CalendarChangeSet {
    public long _serverTimestamp;
    public List<SynchedMealRecipe> _mealRecipes;
    public List<CalendarNote> _notes;

    public CalendarChangeSet(List<SynchedMealRecipe> mealRecipes, List<CalendarNote> notes) {
        _mealRecipes = mealRecipes;
        _notes = notes;
    }

    /**
     * Throws NullPointerException if either list was passed as null.
     */
    public int getItemsCount() {
        return _mealRecipes.size() + _notes.size();
    }
}
