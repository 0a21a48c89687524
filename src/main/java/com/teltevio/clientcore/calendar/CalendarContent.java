/*
 * Holds the meal recipes and calendar notes for a date range, grouped by day, and builds per-meal
 * and per-service views of them on request. The constructor sorts every recipe once by day, meal,
 * service and index; that sorted list drives next and previous navigation, and each day's recipe
 * list is filled in the same order. DayContent objects are created lazily by getDayContent, so
 * asking about a day with no data yields an empty DayContent that is then kept in the map.
 * MealContent and MealServiceContent are rebuilt on every call, and note lookups return empty
 * placeholder notes instead of null.
 */
package com.teltevio.clientcore.calendar;

import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

public class CalendarContent
{
    private final DateRange _dateRange;
    private final Map<LocalDate, DayContent> _byDayContent = new HashMap<>();
    /**
     * The position of a recipe in this list is what getIndexOfRecipe, getNextRecipeOf and
     * getPreviousRecipeOf work with.
     */
    private final List<MealRecipe> _sortedRecipes = new ArrayList<>();

    public CalendarContent(DateRange dateRange, List<MealRecipe> mealRecipes, List<CalendarNote> notes)
    {
        _dateRange = dateRange;
        _sortedRecipes.addAll(mealRecipes);

        // sort
        _sortedRecipes.sort((mr1, mr2) -> {
            int dateCompare = mr1.getDay().compareTo(mr2.getDay());
            if (dateCompare != 0) {
                return dateCompare;
            }

            int mealCompare = mr1.getMeal().compareTo(mr2.getMeal());
            if (mealCompare != 0) {
                return mealCompare;
            }

            int serviceCompare = mr1.getMealService().compareTo(mr2.getMealService());
            if (serviceCompare != 0) {
                return serviceCompare;
            }

            return Integer.compare(mr1.getNdx(), mr2.getNdx());
        });

        // store mealrecipes into maps
        for (MealRecipe mr : _sortedRecipes)
        {
            DayContent dayContent = getDayContent(mr.getDay());
            dayContent._mealRecipes.add(mr);
        }

        for (CalendarNote note : notes)
        {
            DayContent dayContent = getDayContent(note.getDay());
            dayContent._notes.add(note);
        }
    }

    public DateRange getDateRange() {
        return _dateRange;
    }

    /**
     * A linear scan with isSameAs rather than equals, returning the first match; a null recipe or
     * no match gives -1.
     */
    public int getIndexOfRecipe(MealRecipe recipe) {
        if (recipe == null) {
            return -1;
        }

        for (int ndx = 0; ndx < _sortedRecipes.size(); ndx++) {
            MealRecipe iterRcp = _sortedRecipes.get(ndx);
            if (iterRcp.isSameAs(recipe)) {
                return ndx;
            }
        }

        return -1;
    }

    public int getRecipeCount() {
        return _sortedRecipes.size();
    }

    public MealRecipe getNextRecipeOf(MealRecipe mealRecipe) {
        int ndx = getIndexOfRecipe(mealRecipe);
        // With three recipes, index 2 is the last and gives null, index 1 gives the recipe at
        // index 2, and an unknown recipe gives null.
        if (ndx == -1 || ndx >= _sortedRecipes.size()-1)
        {
            return null;
        }

        return _sortedRecipes.get(ndx + 1);
    }

    public MealRecipe getPreviousRecipeOf(MealRecipe mealRecipe) {
        int ndx = getIndexOfRecipe(mealRecipe);
        // Both the first recipe (index 0) and an unknown one (-1) give null.
        if (ndx <= 0)
        {
            return null;
        }

        return _sortedRecipes.get(ndx - 1);
    }

    // get day content. will create a dummy content if there is nothing for that day
    public DayContent getDayContent(LocalDate day)
    {
        DayContent dayContent = _byDayContent.get(day);
        if (dayContent == null)
        {
            // Creating and storing an empty entry means later calls for the same day return this
            // same object, and the map grows by one entry for each new day queried.
            _byDayContent.put(day, new DayContent(day));
        }

        return _byDayContent.get(day);
    }

    public MealContent getMealContent(LocalDate day, Meal meal) {
        DayContent dayContent = getDayContent(day);
        return dayContent.getMealContent(meal);
    }

    public static class DayContent {
        private final LocalDate _day;
        private final List<CalendarNote> _notes = new ArrayList<>();
        private final List<MealRecipe> _mealRecipes = new ArrayList<>();

        DayContent(LocalDate day) {
            _day = day;
        }

        public LocalDate getDay() {
            return _day;
        }

        public boolean isEmpty() {
            // A day counts as non-empty if it has any note, even one with no content.
            return _notes.size() == 0 && _mealRecipes.size() == 0;
        }

        public MealContent getMealContent(Meal meal) {
            // The note and guests are never null because the two lookups fall back to
            // placeholders.
            List<MealRecipe> recipes = getRecipesByMeal(meal);
            CalendarNote note = getMealNote(meal);
            CalendarNote guests = getMealGuests(meal);
            return new MealContent(_day, meal, recipes, note, guests);
        }

        public List<MealContent> getNonEmptyMealContent() {
            List<MealContent> mealContents = new ArrayList<>();
            // Results follow the order of Meal._values; a meal is skipped when its MealContent has
            // no recipes and neither note has content.
            for (Meal meal : Meal._values) {
                MealContent mealContent = getMealContent(meal);
                if (!mealContent.isEmpty()) {
                    mealContents.add(mealContent);
                }
            }

            return mealContents;
        }

        public List<MealRecipe> getRecipesByMeal(Meal meal)
        {
            List<MealRecipe> recipes = new ArrayList<>();
            for (MealRecipe mr : _mealRecipes)
            {
                // Meals are compared by reference.
                if (mr.getMeal() == meal)
                {
                    recipes.add(mr);
                }
            }

            return recipes;
        }

        // returns dummy note - will never be null
        public CalendarNote getMealNote(Meal meal) {
            for (CalendarNote note : _notes) {
                // If several generic notes exist for a meal, the first one in input order is
                // returned.
                if (note.getMeal() == meal && note.getNoteType().equals(CalendarNote.NoteType.GENERIC_NOTE))
                {
                    return note;
                }
            }

            // The placeholder is not added to _notes, so each call without a stored note returns a
            // new, separate placeholder.
            return new CalendarNote(_day, meal, CalendarNote.NoteType.GENERIC_NOTE, "");
        }

        // returns dummy guests - will never be null
        public CalendarNote getMealGuests(Meal meal) {
            for (CalendarNote note : _notes) {
                if (note.getMeal() == meal && note.getNoteType().equals(CalendarNote.NoteType.GUESTS))
                {
                    return note;
                }
            }

            return new CalendarNote(_day, meal, CalendarNote.NoteType.GUESTS, "");
        }
    }

    public static class MealContent {
        private final LocalDate _date;
        private final Meal _meal;
        private final List<MealRecipe> _mealRecipes;
        private final CalendarNote _calendarNote;
        private final CalendarNote _guests;

        public MealContent(LocalDate date,
                           Meal meal,
                           List<MealRecipe> mealRecipes,
                           CalendarNote calendarNote,
                           CalendarNote guests) {
            _meal = meal;
            // The list is stored as given, and getMealRecipes returns that same list.
            _mealRecipes = mealRecipes;
            _calendarNote = calendarNote;
            _guests = guests;
            _date = date;
        }

        public LocalDate getDate() {
            return _date;
        }

        public Meal getMeal() {
            return _meal;
        }

        public List<MealRecipe> getMealRecipes() {
            return _mealRecipes;
        }

        public CalendarNote getCalendarNote() {
            return _calendarNote;
        }

        public CalendarNote getGuests() {
            return _guests;
        }

        /**
         * Gives the distinct services used by this meal's recipes; an empty set when the meal has
         * no recipes.
         */
        public Set<MealService> getServicesHavingContent() {
            return _mealRecipes
                    .stream()
                    .map(MealRecipe::getMealService)
                    .collect(Collectors.toSet());
        }

        public List<MealServiceContent> getMealServiceContents() {
            // Grouping keeps each service's recipes in their existing order, and the loop below
            // emits services in MealService._values order, skipping those with no recipes. For
            // recipes r1 (B), r2 (A), r3 (B) with values ordered A, B, the result is A with [r2],
            // then B with [r1, r3].
            Map<MealService, List<MealRecipe>> recipesByService =
                    _mealRecipes.stream()
                                .collect(Collectors.groupingBy(MealRecipe::getMealService));

            List<MealServiceContent> list = new ArrayList<>(recipesByService.size());
            for (MealService service : MealService._values) {
                List<MealRecipe> recipes = recipesByService.get(service);
                if (recipes != null) {
                    list.add(new MealServiceContent(_date, _meal, service, recipes));
                }
            }

            return list;
        }

        /**
         * Matches on entity id with equals, so a null id gives false as long as every recipe has a
         * non-null id.
         */
        public boolean contain(UUID mealRecipeId) {
            for (MealRecipe mr : _mealRecipes) {
                if (mr.getEntityId().equals(mealRecipeId)) {
                    return true;
                }
            }

            return false;
        }

        /**
         * Because note and guests always exist, emptiness is tested through their content flags
         * rather than by a null check.
         */
        public boolean isEmpty() {
            return _mealRecipes.size() == 0 &&
                    !getCalendarNote().getHasContent() &&
                    !getGuests().getHasContent();
        }
    }

    public static class MealServiceContent {
        private final Meal _parentMeal;
        private final MealService _mealService;
        private final LocalDate _date;
        private final List<MealRecipe> _mealRecipes;

        public MealServiceContent(LocalDate date, Meal parentMeal, MealService mealService, List<MealRecipe> mealRecipes) {
            _parentMeal = parentMeal;
            _mealService = mealService;
            _date = date;
            _mealRecipes = mealRecipes;
        }

        public Meal getParentMeal() {
            return _parentMeal;
        }

        public MealService getMealService() {
            return _mealService;
        }

        public LocalDate getDate() {
            return _date;
        }

        public List<MealRecipe> getMealRecipes() {
            return _mealRecipes;
        }
    }
}
