package com.teltevio.clientcore.calendar;

import static org.junit.jupiter.api.Assertions.*;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.TestApp;
import com.teltevio.commons.items.CalendarNote.NoteType;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealMenu;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.items.MealService;
import com.teltevio.commons.items.Recipe;
import com.teltevio.commons.utils.ICallback;

import java.time.LocalDate;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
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

    static <T> T await(Consumer<ICallback<T>> call) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        call.accept(f::complete);
        return f.get(30, TimeUnit.SECONDS);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    static void done(Consumer<ICallback> call) throws Exception {
        await((Consumer) call);
    }

    static void run(Consumer<Runnable> call) throws Exception {
        CompletableFuture<Void> f = new CompletableFuture<>();
        call.accept(() -> f.complete(null));
        f.get(30, TimeUnit.SECONDS);
    }

    static MealRecipe add(Recipe r, LocalDate day, Meal meal, MealService service) throws Exception {
        return await(cb -> cal.addMealRecipe(new MealRecipe(r, day, meal, service, 0), cb));
    }

    static CalendarContent.MealContent meal(LocalDate day, Meal meal) throws Exception {
        CalendarContent c = await(cb -> cal.loadCalendarContent(new DateRange(day, day.minusDays(3), day.plusDays(3)), cb));
        return c.getMealContent(day, meal);
    }

    static List<String> titles(CalendarContent.MealContent m, MealService service) {
        return m.getMealRecipes().stream().filter(r -> r.getMealService() == service).map(MealRecipe::getTitle).collect(Collectors.toList());
    }

    @Test
    void mealRecipesNotesAndServices() throws Exception {
        LocalDate day = LocalDate.of(2031, 3, 10), next = day.plusDays(1);
        MealRecipe mSoup = add(soup, day, Meal.LUNCH, MealService.MAIN_COURSE);
        MealRecipe mRoast = add(roast, day, Meal.LUNCH, MealService.MAIN_COURSE);
        add(tart, day, Meal.LUNCH, MealService.DESSERT);
        assertNull(add(soup, day, Meal.LUNCH, MealService.STARTER));
        done(cb -> cal.saveCalendarNote(day, Meal.LUNCH, NoteType.GENERIC_NOTE, " Buy bread ", cb));
        done(cb -> cal.saveCalendarNote(day, Meal.LUNCH, NoteType.GUESTS, "Ann", cb));

        CalendarContent.MealContent lunch = meal(day, Meal.LUNCH);
        assertEquals(List.of("Soup", "Roast"), titles(lunch, MealService.MAIN_COURSE));
        assertEquals(List.of("Tart"), titles(lunch, MealService.DESSERT));
        assertEquals("Buy bread", lunch.getCalendarNote().getNote());
        assertEquals("Ann", lunch.getGuests().getNote());

        done(cb -> cal.updateMealRecipe(mRoast.getEntityId(), 0, day, Meal.LUNCH, MealService.MAIN_COURSE, cb));
        assertEquals(List.of("Roast", "Soup"), titles(meal(day, Meal.LUNCH), MealService.MAIN_COURSE));
        done(cb -> cal.updateMealRecipe(mSoup.getEntityId(), next, Meal.SUPPER, cb));
        done(cb -> cal.changeMealService(day, Meal.LUNCH, MealService.DESSERT, MealService.STARTER, cb));
        done(cb -> cal.moveMealService(MealService.STARTER, day, Meal.LUNCH, next, Meal.SUPPER, cb));
        done(cb -> cal.moveNote(lunch.getGuests().getEntityId(), next, Meal.SUPPER, cb));
        CalendarContent.MealContent supper = meal(next, Meal.SUPPER);
        assertEquals(List.of("Soup"), titles(supper, MealService.MAIN_COURSE));
        assertEquals(List.of("Tart"), titles(supper, MealService.STARTER));
        assertEquals("Ann", supper.getGuests().getNote());
        lunch = meal(day, Meal.LUNCH);
        assertEquals(List.of("Roast"), titles(lunch, MealService.MAIN_COURSE));
        assertFalse(lunch.getGuests().getHasContent());

        done(cb -> cal.deleteMealRecipe(mRoast.getEntityId(), cb));
        done(cb -> cal.deleteMealService(next, Meal.SUPPER, MealService.STARTER, cb));
        assertEquals(List.of("Soup"), meal(next, Meal.SUPPER).getMealRecipes().stream().map(MealRecipe::getTitle).collect(Collectors.toList()));
        done(cb -> cal.saveCalendarNote(day, Meal.LUNCH, NoteType.GENERIC_NOTE, "  ", cb));
        assertTrue(meal(day, Meal.LUNCH).isEmpty());
        done(cb -> cal.deleteMeal(next, Meal.SUPPER, cb));
        assertTrue(meal(next, Meal.SUPPER).isEmpty());
    }

    @Test
    void movesIntoOccupiedMealsMerge() throws Exception {
        LocalDate day = LocalDate.of(2031, 5, 1), next = day.plusDays(1);
        MealRecipe moved = add(soup, day, Meal.LUNCH, MealService.MAIN_COURSE);
        add(roast, day, Meal.LUNCH, MealService.MAIN_COURSE);
        add(tart, next, Meal.LUNCH, MealService.MAIN_COURSE);
        MealRecipe kept = add(soup, next, Meal.LUNCH, MealService.MAIN_COURSE);
        done(cb -> cal.saveCalendarNote(day, Meal.LUNCH, NoteType.GENERIC_NOTE, "first", cb));
        done(cb -> cal.saveCalendarNote(next, Meal.LUNCH, NoteType.GENERIC_NOTE, "second", cb));

        MealRecipe result = await(cb -> cal.updateMealRecipe(moved.getEntityId(), 0, next, Meal.LUNCH, MealService.MAIN_COURSE, cb));
        assertEquals(kept.getEntityId(), result.getEntityId());
        assertEquals(List.of("Soup", "Tart"), titles(meal(next, Meal.LUNCH), MealService.MAIN_COURSE));

        add(soup, day, Meal.LUNCH, MealService.MAIN_COURSE);
        done(cb -> cal.moveMealService(MealService.MAIN_COURSE, day, Meal.LUNCH, next, Meal.LUNCH, cb));
        java.util.UUID note = meal(day, Meal.LUNCH).getCalendarNote().getEntityId();
        done(cb -> cal.moveNote(note, next, Meal.LUNCH, cb));
        CalendarContent.MealContent merged = meal(next, Meal.LUNCH);
        assertEquals(List.of("Soup", "Tart", "Roast"), titles(merged, MealService.MAIN_COURSE));
        assertEquals(List.of(0, 1, 2), merged.getMealRecipes().stream().map(MealRecipe::getNdx).collect(Collectors.toList()));
        assertEquals("second\nfirst", merged.getCalendarNote().getNote());
        assertTrue(meal(day, Meal.LUNCH).isEmpty());
    }

    @Test
    void mealSavedAsMenuAndAddedToADay() throws Exception {
        IMealMenuManager menus = AppComponents.getMealMenuManager();
        LocalDate day = LocalDate.of(2031, 7, 1);
        add(roast, day, Meal.SUPPER, MealService.MAIN_COURSE);
        add(tart, day, Meal.SUPPER, MealService.DESSERT);
        CalendarContent.MealContent supper = meal(day, Meal.SUPPER);
        MealMenu menu = await(cb -> menus.addMenu("Sunday", supper, cb));

        menu.setName("Sunday dinner");
        run(cb -> menus.updateMealMenu(menu, cb));
        List<MealMenu> list = await(menus::getMenus);
        assertEquals(List.of("Sunday dinner"), list.stream().map(MealMenu::getName).collect(Collectors.toList()));
        assertEquals(menu.getEntityId(), list.get(0).getEntityId());
        CalendarContent.MealContent content = await(cb -> menus.loadMealContentFromMenu(list.get(0), cb));
        assertEquals(List.of("Roast"), titles(content, MealService.MAIN_COURSE));
        assertEquals(List.of("Tart"), titles(content, MealService.DESSERT));

        LocalDate other = day.plusDays(2);
        add(tart, other, Meal.LUNCH, MealService.MAIN_COURSE);
        done(cb -> cal.addMenuToCalendar(list.get(0), other, Meal.LUNCH, cb));
        CalendarContent.MealContent lunch = meal(other, Meal.LUNCH);
        assertEquals(List.of("Tart", "Roast"), titles(lunch, MealService.MAIN_COURSE));
        assertEquals(List.of(), titles(lunch, MealService.DESSERT));

        run(cb -> menus.deleteMenu(menu.getEntityId(), cb));
        assertEquals(List.of(), await(menus::getMenus));
    }
}
