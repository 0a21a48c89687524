/*
 * Loads and edits the calendar's planned recipes and notes, with each operation run as one
 * transaction through SqlExecutor and its return value passed to the caller's callback. Recipes in
 * a meal are grouped by meal service and ordered by an index, and every move, merge or insert
 * rewrites those indices so each service keeps a 0-based sequence. Before a recipe or a whole
 * service is placed in a day and meal, the code checks whether that recipe is already there and
 * drops the incoming copy. Notes are kept at one per day, meal and note type, so saving or moving
 * a note merges into any note already in that slot.
 */
package com.teltevio.clientcore.calendar;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.data.ICalendarDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.SqlExecutor;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.IRecipeForList;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealMenu;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.utils.ICallback;

import java.time.LocalDate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class CalendarManager implements ICalendarManager {



    @Override
    public void loadCalendarContent(DateRange dateRange, ICallback<CalendarContent> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO calendarDAO = AppComponents.getCalendarDAO();

            List<MealRecipe> mealRecipes = calendarDAO.getRecipesInCalendar(dateRange.getFrom(), dateRange.getTo());
            List<CalendarNote> notes = calendarDAO.getNotesInCalendar(dateRange.getFrom(), dateRange.getTo());
            return new CalendarContent(dateRange, mealRecipes, notes);
        }, successCallback::call);
    }

    @Override
    public void addMealRecipe(MealRecipe recipe, ICallback<MealRecipe> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            // A recipe already in this meal is not added again, and the callback then receives
            // null.
            if (!dao.isRecipeAlreadyInMeal(recipe)) {
                // The new recipe goes to the end of its service: with rows at indices 0, 1 and 2
                // the count is 3, which becomes its index.
                int rcpNdx = dao.getRecipesInMealServiceCount(recipe.getDay(), recipe.getMeal(), recipe.getMealService());
                recipe.setNdx(rcpNdx);
                dao.addMealRecipe(recipe);
                return recipe;
            }
            return null;
        }, successCallback::call);
    }

    @Override
    public void saveCalendarNote(LocalDate day, Meal meal, CalendarNote.NoteType noteType, String note, ICallback<CalendarNote> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO calendarDAO = AppComponents.getCalendarDAO();
            CalendarNote calendarNote = calendarDAO.getNoteInMeal(day, meal, noteType);

            boolean isNew = (calendarNote == null);
            // The note must be non-null. abbreviate caps the text at 9999 characters and marks
            // longer text with an ellipsis.
            String savedNote = note.trim();
            savedNote = StringUtils.abbreviate(savedNote, 9999);
            if (isNew) {
                calendarNote = new CalendarNote(day, meal, noteType, savedNote);
            } else {
                calendarNote.setNote(savedNote);
            }

            // Saving blank text deletes an existing note rather than storing it, or stores nothing
            // for a new one, and the callback receives null.
            if (StringUtils.isBlank(calendarNote.getNote())) {
                if (!isNew) {
                    calendarDAO.deleteCalendarNote(calendarNote.getEntityId());
                }
                return null;
            }

            if (isNew) {
                calendarDAO.addCalendarNote(calendarNote);
            } else {
                calendarDAO.updateCalendarNote(calendarNote);
            }
            return calendarNote;
        }, successCallback::call);

    }

    @Override
    public void updateMealRecipe(UUID mealRecipeId, int toNdx, LocalDate toDay, Meal toMeal, MealService toMealService, ICallback<MealRecipe> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            MealRecipe updatedMealRecipe = dao.getMealRecipeById(mealRecipeId);
            // This lookup matches only day, meal and recipe, so a copy of the same recipe in any
            // service of the target meal counts as a duplicate.
            MealRecipe existingMealRecipe = dao.getMealRecipe(toDay, toMeal, updatedMealRecipe.getIdRecipe());
            if (existingMealRecipe != null
                && !existingMealRecipe.getEntityId().equals(mealRecipeId)) {
                dao.deleteMealRecipe(mealRecipeId);
                updatedMealRecipe = existingMealRecipe;
            }

            List<MealRecipe> recipesInService = dao.getRecipesInMealService(toDay, toMeal, toMealService);
            Iterator<MealRecipe> iterator = recipesInService.iterator();
            while (iterator.hasNext()) {
                MealRecipe mr = iterator.next();
                if (mr.getEntityId().equals(updatedMealRecipe.getEntityId())) {
                    // The moved row is taken out of the list first when it already sits in the
                    // target service, so reinserting it does not create a second entry.
                    iterator.remove();
                    break;
                }
            }
            // An index past the end appends. For example, with A, B and C in the service, moving D
            // to index 1 gives A, D, B, C, and the loop below renumbers them 0 to 3.
            if (toNdx < recipesInService.size()) {
                recipesInService.add(toNdx, updatedMealRecipe);
            } else {
                recipesInService.add(updatedMealRecipe);
            }

            for (int ndx = 0; ndx < recipesInService.size(); ndx++) {
                MealRecipe mr = recipesInService.get(ndx);
                mr.setNdx(ndx);
                // Identity comparison singles out the repositioned row, which is the only one that
                // may still carry another day, meal or service. Every row is written back because
                // any index may have shifted.
                if (mr == updatedMealRecipe) {
                    mr.setDay(toDay);
                    mr.setMeal(toMeal);
                    mr.setMealService(toMealService);
                }
                dao.updateMealRecipe(mr);
            }
            return updatedMealRecipe;
        }, successCallback::call);
    }

    @Override
    public void updateMealRecipe(UUID mealRecipeId, LocalDate toDay, Meal toMeal, ICallback<MealRecipe> successCallback) {
        // Reads the row's current service in a separate step, then delegates with
        // Integer.MAX_VALUE so the recipe keeps its service and lands at the end of it in the
        // target meal.
        SqlExecutor.run(() -> {
            MealRecipe mr = AppComponents.getCalendarDAO().getMealRecipeById(mealRecipeId);
            return mr.getMealService();
        }, service -> {
            updateMealRecipe(mealRecipeId, Integer.MAX_VALUE, toDay, toMeal, service, successCallback);
        });
    }

    @Override
    public void deleteMealService(LocalDate day, Meal meal, MealService mealService, ICallback<Void> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            dao.deleteMealService(day, meal, mealService);
            return null;
        }, successCallback::call);
    }

    @Override
    public void changeMealService(LocalDate day, Meal meal, MealService mealService, MealService newMealService, ICallback<Void> successCallback) {
        // Changing a service to itself does nothing, and the callback is not called.
        if (mealService.equals(newMealService)) {
            return;
        }
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            // If the target service already holds recipes, the two lists must be merged and
            // renumbered. Otherwise every row can simply be relabelled in bulk.
            if (dao.getRecipesInMealServiceCount(day, meal, newMealService) > 0) {
                mergeMealService(dao, day, meal, mealService, day, meal, newMealService);
            } else {
                dao.changeMealService(day, meal, mealService, newMealService);
            }
            return null;
        }, successCallback::call);
    }

    @Override
    public void moveMealService(MealService movedService, LocalDate fromDate, Meal fromMeal, LocalDate toDate, Meal toMeal, ICallback<Void> successCallback) {
        // Moving a service onto its own day and meal does nothing, and the callback is not called.
        if (fromDate.equals(toDate) && fromMeal.equals(toMeal)) {
            return;
        }
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            for (MealRecipe mr : dao.getRecipesInMealService(fromDate, fromMeal, movedService)) {
                // Moved recipes already present anywhere in the target meal are deleted first, so
                // the move or merge below never duplicates a recipe.
                if (dao.getMealRecipe(toDate, toMeal, mr.getIdRecipe()) != null) {
                    dao.deleteMealRecipe(mr.getEntityId());
                }
            }
            if (dao.getRecipesInMealServiceCount(toDate, toMeal, movedService) > 0) {
                mergeMealService(dao, fromDate, fromMeal, movedService, toDate, toMeal, movedService);
            } else {
                dao.moveMealService(movedService, fromDate, fromMeal, toDate, toMeal);
            }
            return null;
        }, successCallback::call);
    }

    @Override
    public void deleteMeal(LocalDate day, Meal meal, ICallback<Void> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            // Recipes are removed first, then the meal's notes and guest entries.
            dao.deleteMealRecipesInMeal(day, meal);
            dao.deleteNotesAndGuestsInMeal(day, meal);
            return null;
        }, successCallback::call);
    }

    /**
     * Appends the source service's recipes after the target service's recipes, keyed by recipe id.
     * Callers invoke it only when the target is non-empty, and it does nothing when the target
     * list is empty. toMap throws IllegalStateException if the target service holds the same
     * recipe id twice.
     */
    private void mergeMealService(ICalendarDAO dao, LocalDate fromDate, Meal fromMeal, MealService fromService, LocalDate intoDate, Meal intoMeal, MealService intoService) {
        List<MealRecipe> movedRecipes = dao.getRecipesInMealService(fromDate, fromMeal, fromService);
        List<MealRecipe> mergeWithRecipes = dao.getRecipesInMealService(intoDate, intoMeal, intoService);
        Map<Integer, MealRecipe> lookup = mergeWithRecipes.stream().collect(Collectors.toMap(MealRecipe::getIdRecipe, mealRecipe -> mealRecipe));

        if (mergeWithRecipes.size() > 0) {
            Iterator<MealRecipe> iterator = movedRecipes.iterator();
            while (iterator.hasNext()) {
                MealRecipe mr = iterator.next();
                if (lookup.containsKey(mr.getIdRecipe())) {
                    // A source recipe already present in the target is deleted rather than moved.
                    dao.deleteMealRecipe(mr.getEntityId());
                    iterator.remove();
                }
            }
            mergeWithRecipes.addAll(movedRecipes);
            // Example: target X, Y and source Y, Z. The source Y is deleted, leaving X, Y, Z at
            // indices 0, 1 and 2, all stamped with the target date, meal and service.
            for (int ndx = 0; ndx < mergeWithRecipes.size(); ndx++) {
                MealRecipe mr = mergeWithRecipes.get(ndx);
                mr.setDay(intoDate);
                mr.setMeal(intoMeal);
                mr.setNdx(ndx);
                mr.setMealService(intoService);
                dao.updateMealRecipe(mr);
            }
        }
    }

    @Override
    public void moveNote(UUID movedNoteId, LocalDate toDate, Meal toMeal, ICallback<Void> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            CalendarNote movedNote = dao.getNote(movedNoteId);
            // Dropping a note on its own slot returns false, and the callback below is skipped.
            if (movedNote.getDay().equals(toDate) && movedNote.getMeal().equals(toMeal)) {
                return false;
            }
            CalendarNote existingNote = dao.getNoteInMeal(toDate, toMeal, movedNote.getNoteType());
            if (existingNote != null) {
                // Only one note per type may exist in a slot, so the moved text is appended to the
                // existing note on a new line. No newline is added when the existing note is empty
                // or null.
                StringBuilder text = new StringBuilder();
                text.append(StringUtils.defaultString(existingNote.getNote()));
                if (text.length() > 0) {
                    text.append("\n");
                }
                text.append(StringUtils.defaultString(movedNote.getNote()));
                existingNote.setNote(text.toString());
                // The moved note is deleted after its text is copied into the existing note, so
                // none of its content is lost.
                dao.deleteCalendarNote(movedNoteId);
                dao.updateCalendarNote(existingNote);
            } else {
                dao.moveCalendarNote(toDate, toMeal, movedNoteId);
            }
            return true;
        }, success -> {
            if (success) {
                successCallback.call(null);
            }
        });
    }

    @Override
    public void deleteMealRecipe(UUID id, ICallback<Void> successCallback) {
        SqlExecutor.runTransaction(() -> {
            ICalendarDAO dao = AppComponents.getCalendarDAO();
            dao.deleteMealRecipe(id);
            return null;
        }, successCallback::call);
    }

    @Override
    public void addMenuToCalendar(MealMenu menu, LocalDate date, Meal meal, ICallback<Void> successCallback) {
        SqlExecutor.runTransaction(() -> {
            IRecipeDAO rcpDao = AppComponents.getRecipeDAO();
            ICalendarDAO calendarDao = AppComponents.getCalendarDAO();
            // Menu entries refer to recipes by entity id and are resolved to full recipe data
            // here.
            for (MealMenu.MealMenuRecipe r : menu.getContent()) {
                IRecipeForList recipe = rcpDao.getByEntityId(r.getRcpId());
                MealRecipe mealRecipe = new MealRecipe(recipe, date, meal, r.getService(), 0);
                if (!calendarDao.isRecipeAlreadyInMeal(mealRecipe)) {
                    // The count is read again on each pass, so several menu recipes in one service
                    // get consecutive end positions.
                    int rcpNdx = calendarDao.getRecipesInMealServiceCount(date, meal, r.getService());
                    mealRecipe.setNdx(rcpNdx);
                    calendarDao.addMealRecipe(mealRecipe);
                }
            }
            return null;
        }, successCallback::call);
    }

}
