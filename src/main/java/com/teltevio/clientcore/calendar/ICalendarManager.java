/*
 * Reads and edits calendar content addressed by day and meal. Every method passes its outcome to a
 * success callback instead of returning it, so callers continue their work inside that callback.
 */
package com.teltevio.clientcore.calendar;

import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealMenu;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.utils.ICallback;

import java.time.LocalDate;
import java.util.UUID;

public interface ICalendarManager {

    void loadCalendarContent(DateRange dateRange, ICallback<CalendarContent> successCallback);

    void addMealRecipe(MealRecipe recipe, ICallback<MealRecipe> successCallback);

    /**
     * The longer overload also names a target index and meal service; the shorter one names only
     * the target day and meal.
     */
    void updateMealRecipe(UUID mealRecipeId, int toNdx, LocalDate toDay, Meal toMeal, MealService toMealService, ICallback<MealRecipe> successCallback);
    void updateMealRecipe(UUID mealRecipeId, LocalDate toDay, Meal toMeal, ICallback<MealRecipe> successCallback);

    void deleteMealRecipe(UUID id, ICallback<Void> successCallback);

    void saveCalendarNote(LocalDate day, Meal meal, CalendarNote.NoteType noteType, String note, ICallback<CalendarNote> successCallback);

    void deleteMealService(LocalDate day, Meal meal, MealService mealService, ICallback<Void> successCallback);
    void changeMealService(LocalDate day, Meal meal, MealService mealService, MealService newMealService, ICallback<Void> successCallback);
    /**
     * The source day and meal are given explicitly, alongside the target day and meal.
     */
    void moveMealService(MealService movedService, LocalDate fromDate, Meal fromMeal, LocalDate toDate, Meal toMeal, ICallback<Void> successCallback);
    void deleteMeal(LocalDate day, Meal meal, ICallback<Void> successCallback);
    /**
     * Notes are moved by id alone, with no source day or meal.
     */
    void moveNote(UUID movedNoteId, LocalDate toDate, Meal toMeal, ICallback<Void> successCallback);

    void addMenuToCalendar(MealMenu menu, LocalDate date, Meal meal, ICallback<Void> successCallback);

}
