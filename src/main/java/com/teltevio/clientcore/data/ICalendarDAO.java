/*
 * Declares the calendar's stored queries and updates for recipes placed in a meal service on a
 * given day and meal, for calendar notes, and for sync_ operations that load changed rows, record
 * revisions and mark entries modified. Each @Param name is the placeholder the MyBatis mapping
 * binds, whatever the Java parameter is called. Methods that take a single item object without
 * @Param expose that object's properties instead. Entries are addressed either by entity UUID or
 * by day, meal and meal service.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;
import com.teltevio.commons.items.syncv2.SynchedMealRecipe;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import org.apache.ibatis.annotations.Param;

public interface ICalendarDAO {

    // =========================================================================
    // CALENDAR MEAL SERVICE FUNCTIONS
    // =========================================================================

    //returns List of MealRecipe for a defined interval of day between dateFrom and dateTo
    List<MealRecipe> getRecipesInCalendar(@Param("dateFrom") LocalDate dateFrom, @Param("dateTo") LocalDate dateTo);

    /**
     * The Java names onDay, inMeal and inMealService reach the mapping as day, meal and
     * mealService, the same names getRecipesInMealServiceCount uses.
     */
    List<MealRecipe> getRecipesInMealService(@Param("day") LocalDate onDay, @Param("meal") Meal inMeal, @Param("mealService") MealService inMealService);

    //returns List of CalendarNote for a defined interval of day between dateFrom and dateTo
    List<CalendarNote> getNotesInCalendar(@Param("dateFrom") LocalDate dateFrom, @Param("dateTo") LocalDate dateTo);

    //search MealRecipe with a specified entity id (MealRecipe)
    MealRecipe getMealRecipeById(@Param("entityId") UUID idMealRecipe);

    //search MealRecipe with a specified RecipeId, Meal, and Date
    MealRecipe getMealRecipe(@Param("day") LocalDate day, @Param("meal") Meal meal, @Param("recipeId") int recipeId);

    //Add a recipe as a Meal Service.
    void addMealRecipe(MealRecipe itemRecipe);

    //Update a Meal Service.
    void updateMealRecipe(MealRecipe itemRecipe);

    //Get the number of recipes recorded for a specified MealService.
    int getRecipesInMealServiceCount(@Param("day") LocalDate day, @Param("meal") Meal meal, @Param("mealService") MealService mealService);

    boolean isRecipeAlreadyInMeal(MealRecipe itemRecipe);

    void deleteMealRecipe(@Param("entityId") UUID idEntity);

    void deleteMealRecipesInMeal(@Param("day") LocalDate day, @Param("meal") Meal meal);

    void deleteMealService(@Param("day") LocalDate day, @Param("meal") Meal meal, @Param("mealService") MealService mealService);

    /**
     * The bound names differ from the Java ones: current arrives as mealService and the
     * replacement as newMealService, both scoped by day and meal.
     */
    void changeMealService(@Param("day") LocalDate day, @Param("meal") Meal meal, @Param("mealService") MealService current, @Param("newMealService") MealService newItem);

    /**
     * The source slot is fromDay and fromMeal, the target slot is toDay and toMeal, and
     * movedMealService names the service that moves.
     */
    void moveMealService(@Param("movedMealService") MealService movedMealService, @Param("fromDay") LocalDate fromDay, @Param("fromMeal") Meal fromMeal, @Param("toDay") LocalDate toDay, @Param("toMeal") Meal toMeal);

    // =========================================================================
    // CALENDAR NOTE FUNCTIONS
    // =========================================================================

    CalendarNote getNote(@Param("entityId") UUID idNote);

    /**
     * Returns a single note, so under MyBatis more than one matching row for a day, meal and note
     * type raises TooManyResultsException.
     */
    CalendarNote getNoteInMeal(@Param("day") LocalDate day, @Param("meal") Meal meal, @Param("noteType") CalendarNote.NoteType noteType);

    void addCalendarNote(CalendarNote itemNote);

    /**
     * The note is found by entityId, and only its target day and meal are passed.
     */
    void moveCalendarNote(@Param("toDay") LocalDate toDay, @Param("toMeal") Meal toMeal, @Param("entityId") UUID idNote);

    void updateCalendarNote(CalendarNote itemNote);

    void deleteCalendarNote(@Param("entityId") UUID idNote);

    /**
     * Scoped by day and meal alone, with no meal service or note type filter.
     */
    void deleteNotesAndGuestsInMeal(@Param("day") LocalDate day, @Param("meal") Meal meal);

    // =========================================================================
    // SYNCHRONIZATION FUNCTIONS
    // =========================================================================

    List<SynchedMealRecipe> sync_loadChangedMealRecipes();

    /**
     * Notes load as plain CalendarNote while recipes load as SynchedMealRecipe; the sync add and
     * update methods below take the same pair of types.
     */
    List<CalendarNote> sync_loadChangedCalendarNotes();

    void sync_updateMealRecipeRevision(SynchedItemRevision item);

    void sync_updateCalendarNoteRevision(SynchedItemRevision item);

    List<UUID> sync_getMealsRecipesIdsNotLocallyChanged();

    List<UUID> sync_getCalendarNotesIdsNotLocallyChanged();

    void sync_markMealRecipeModified(UUID entityId);

    void sync_markCalendarNoteModified(UUID entityId);

    /**
     * Returns MealRecipe, not the SynchedMealRecipe that sync_addMealRecipe and
     * sync_updateMealRecipe accept.
     */
    MealRecipe sync_getMealRecipe(@Param("entityId") UUID idMealRecipe);

    void sync_addMealRecipe(SynchedMealRecipe itemRecipe);

    void sync_addCalendarNote(CalendarNote itemNote);

    void sync_updateMealRecipe(SynchedMealRecipe itemRecipe);

    void sync_updateCalendarNote(CalendarNote itemNote);

    void sync_deleteMealRecipe(@Param("entityId") UUID idMealRecipe);

    void sync_deleteCalendarNote(@Param("entityId") UUID idNote);

}
