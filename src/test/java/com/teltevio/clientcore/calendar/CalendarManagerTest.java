/*
 * Tests the calendar manager and the meal menu manager in a fresh collection, with three recipes
 * saved once before all tests. Each manager call answers through a callback, and the test waits
 * for it with TestApp.await. show turns one meal into a string: the list of "service title" in
 * order, then the generic note and the guests note joined by "/". Each test uses its own dates, so
 * meals from different tests do not meet.
 */
package com.teltevio.clientcore.calendar;

import static com.teltevio.clientcore.TestApp.await;
import static com.teltevio.commons.items.Meal.*;
import static com.teltevio.commons.items.MealService.*;
import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.commons.items.CalendarNote.NoteType;
import com.teltevio.commons.items.*;
import com.teltevio.commons.utils.ICallback;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CalendarManagerTest {
    static ICalendarManager cal;
    static Recipe soup, roast, tart;

    @BeforeAll
    static void open() throws Exception {
        TestApp.openNewCollection("tdata-calendar");
        cal = AppComponents.getCalendarManager();
        soup = recipe("Soup");
        roast = recipe("Roast");
        tart = recipe("Tart");
    }

    static Recipe recipe(String title) throws Exception {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIdFolder(AppComponents.getFolderManager().getRootFolder().getId());
        AppComponents.getRecipeManager().saveRecipe(r, false);
        return r;
    }

    /**
     * Raw cast that lets one helper wait on callbacks whose answer is ignored, whatever their type
     * parameter.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void done(Consumer<ICallback> call) throws Exception {
        await((Consumer) call);
    }

    static MealRecipe add(Recipe r, LocalDate day, Meal meal, MealService service) throws Exception {
        // Index 0 is passed for each new meal recipe; the expected orders in the tests show where
        // it ends up.
        return await(cb -> cal.addMealRecipe(new MealRecipe(r, day, meal, service, 0), cb));
    }

    static CalendarContent.MealContent meal(LocalDate day, Meal meal) throws Exception {
        // Loads a date range around the day and keeps only the requested meal.
        return TestApp.<CalendarContent>await(cb -> cal.loadCalendarContent(
                new DateRange(day, day.minusDays(3), day.plusDays(3)), cb)).getMealContent(day, meal);
    }

    static String show(CalendarContent.MealContent m) {
        // For example, "[MAIN_COURSE Soup, DESSERT Tart] Buy bread/Ann".
        return m.getMealRecipes().stream().map(r -> r.getMealService() + " " + r.getTitle()).collect(Collectors.toList())
                + " " + m.getCalendarNote().getNote() + "/" + m.getGuests().getNote();
    }

    static String show(LocalDate day, Meal meal) throws Exception {
        return show(meal(day, meal));
    }

    @Test
    void mealRecipesNotesAndServices() throws Exception {
        LocalDate day = LocalDate.of(2031, 3, 10), next = day.plusDays(1);
        MealRecipe mSoup = add(soup, day, LUNCH, MAIN_COURSE);
        MealRecipe mRoast = add(roast, day, LUNCH, MAIN_COURSE);
        add(tart, day, LUNCH, DESSERT);
        // Adding a recipe the meal already holds, even under another service, returns null and
        // adds nothing.
        assertNull(add(soup, day, LUNCH, STARTER));
        done(cb -> cal.saveCalendarNote(day, LUNCH, NoteType.GENERIC_NOTE, " Buy bread ", cb));
        done(cb -> cal.saveCalendarNote(day, LUNCH, NoteType.GUESTS, "Ann", cb));
        // The note is shown trimmed, and recipes keep their order of addition.
        assertEquals("[MAIN_COURSE Soup, MAIN_COURSE Roast, DESSERT Tart] Buy bread/Ann", show(day, LUNCH));

        // Updating Roast to index 0 puts it before Soup.
        done(cb -> cal.updateMealRecipe(mRoast.getEntityId(), 0, day, LUNCH, MAIN_COURSE, cb));
        assertEquals("[MAIN_COURSE Roast, MAIN_COURSE Soup, DESSERT Tart] Buy bread/Ann", show(day, LUNCH));
        // The guests note's id is taken before it moves, because moveNote needs it.
        UUID guests = meal(day, LUNCH).getGuests().getEntityId();
        done(cb -> cal.updateMealRecipe(mSoup.getEntityId(), next, SUPPER, cb));
        done(cb -> cal.changeMealService(day, LUNCH, DESSERT, STARTER, cb));
        done(cb -> cal.moveMealService(STARTER, day, LUNCH, next, SUPPER, cb));
        done(cb -> cal.moveNote(guests, next, SUPPER, cb));
        // Only the guests note moved with the recipes; the empty generic note shows as empty text
        // before the slash.
        assertEquals("[STARTER Tart, MAIN_COURSE Soup] /Ann", show(next, SUPPER));
        assertEquals("[MAIN_COURSE Roast] Buy bread/", show(day, LUNCH));

        done(cb -> cal.deleteMealRecipe(mRoast.getEntityId(), cb));
        done(cb -> cal.deleteMealService(next, SUPPER, STARTER, cb));
        // Saving a blank note clears it, so with Roast and the note gone, the meal is empty.
        done(cb -> cal.saveCalendarNote(day, LUNCH, NoteType.GENERIC_NOTE, "  ", cb));
        assertTrue(meal(day, LUNCH).isEmpty());
        assertEquals("[MAIN_COURSE Soup] /Ann", show(next, SUPPER));
        // deleteMeal removes the remaining recipe and the guests note together.
        done(cb -> cal.deleteMeal(next, SUPPER, cb));
        assertTrue(meal(next, SUPPER).isEmpty());
    }

    @Test
    void movesIntoOccupiedMealsMerge() throws Exception {
        LocalDate day = LocalDate.of(2031, 5, 1), next = day.plusDays(1);
        MealRecipe moved = add(soup, day, LUNCH, MAIN_COURSE);
        add(roast, day, LUNCH, MAIN_COURSE);
        add(tart, next, LUNCH, MAIN_COURSE);
        MealRecipe kept = add(soup, next, LUNCH, MAIN_COURSE);
        done(cb -> cal.saveCalendarNote(day, LUNCH, NoteType.GENERIC_NOTE, "first", cb));
        done(cb -> cal.saveCalendarNote(next, LUNCH, NoteType.GENERIC_NOTE, "second", cb));

        // Moving Soup into a meal that already holds Soup returns the existing meal recipe.
        MealRecipe result = await(cb -> cal.updateMealRecipe(moved.getEntityId(), 0, next, LUNCH, MAIN_COURSE, cb));
        assertEquals(kept.getEntityId(), result.getEntityId());
        // The kept Soup takes index 0 ahead of Tart; the target keeps its note "second", and
        // "first" stays behind.
        assertEquals("[MAIN_COURSE Soup, MAIN_COURSE Tart] second/", show(next, LUNCH));

        add(soup, day, LUNCH, MAIN_COURSE);
        UUID note = meal(day, LUNCH).getCalendarNote().getEntityId();
        // Moving the whole service drops the duplicate Soup and appends Roast, and the moved note
        // is appended after the target's note on a new line.
        done(cb -> cal.moveMealService(MAIN_COURSE, day, LUNCH, next, LUNCH, cb));
        done(cb -> cal.moveNote(note, next, LUNCH, cb));
        CalendarContent.MealContent merged = meal(next, LUNCH);
        assertEquals("[MAIN_COURSE Soup, MAIN_COURSE Tart, MAIN_COURSE Roast] second\nfirst/", show(merged));
        // Indexes are renumbered from 0 with no gaps after the merge.
        assertEquals(List.of(0, 1, 2), merged.getMealRecipes().stream().map(MealRecipe::getNdx).collect(Collectors.toList()));
        assertTrue(meal(day, LUNCH).isEmpty());

        add(tart, day, SUPPER, DESSERT);
        add(tart, next, SUPPER, MAIN_COURSE);
        done(cb -> cal.moveMealService(DESSERT, day, SUPPER, next, SUPPER, cb));
        // The moved Tart is a duplicate, so it is dropped and the target's MAIN_COURSE Tart stays;
        // the source meal is still emptied.
        assertEquals("[MAIN_COURSE Tart] /", show(next, SUPPER));
        assertTrue(meal(day, SUPPER).isEmpty());
    }

    @Test
    void mealSavedAsMenuAndAddedToADay() throws Exception {
        IMealMenuManager menus = AppComponents.getMealMenuManager();
        LocalDate day = LocalDate.of(2031, 7, 1), other = day.plusDays(2);
        add(roast, day, SUPPER, MAIN_COURSE);
        add(tart, day, SUPPER, DESSERT);
        CalendarContent.MealContent supper = meal(day, SUPPER);
        MealMenu menu = await(cb -> menus.addMenu("Sunday", supper, cb));
        menu.setName("Sunday dinner");
        // updateMealMenu and deleteMenu call back with no value, so done is completed by calling
        // cb with null.
        done(cb -> menus.updateMealMenu(menu, () -> cb.call(null)));

        List<MealMenu> list = await(menus::getMenus);
        assertEquals(List.of("Sunday dinner"), list.stream().map(MealMenu::getName).collect(Collectors.toList()));
        assertEquals(menu.getEntityId(), list.get(0).getEntityId());
        // A menu holds the recipes and services of the meal it was made from, and no notes.
        assertEquals("[MAIN_COURSE Roast, DESSERT Tart] /", show(await(cb -> menus.loadMealContentFromMenu(list.get(0), cb))));

        add(tart, other, LUNCH, MAIN_COURSE);
        done(cb -> cal.addMenuToCalendar(list.get(0), other, LUNCH, cb));
        // The menu is added after the existing Tart; its own DESSERT Tart is dropped as a
        // duplicate.
        assertEquals("[MAIN_COURSE Tart, MAIN_COURSE Roast] /", show(other, LUNCH));

        done(cb -> menus.deleteMenu(menu.getEntityId(), () -> cb.call(null)));
        // After the delete, the only menu of this collection is gone.
        assertEquals(List.of(), await(menus::getMenus));
    }
}
