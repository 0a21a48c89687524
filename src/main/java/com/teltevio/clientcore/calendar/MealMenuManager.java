/*
 * Stores meal menus as JSON items of type MEAL_MENU and turns them back into MealMenu objects.
 * addMenu builds a menu from a calendar meal by recording each recipe's service and entity id, and
 * loadMealContentFromMenu turns a menu back into meal content by resolving those entity ids. Each
 * operation runs through SqlExecutor and passes its result, or just completion, to the given
 * callback.
 */
package com.teltevio.clientcore.calendar;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.data.IJsonItemsDAO;
import com.teltevio.clientcore.data.IRecipeDAO;
import com.teltevio.clientcore.data.SqlExecutor;
import com.teltevio.commons.items.CalendarNote;
import com.teltevio.commons.items.IRecipeForList;
import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.Meal;
import com.teltevio.commons.items.MealMenu;
import com.teltevio.commons.items.MealRecipe;
import com.teltevio.commons.utils.ICallback;
import com.teltevio.commons.utils.JSon;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MealMenuManager implements IMealMenuManager {


    @Override
    public void getMenus(ICallback<List<MealMenu>> resultCallback) {
        SqlExecutor.run(() -> {
            IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();

            List<JsonItem> items = dao.getJsonItemsByType(JsonItem.ItemType.MEAL_MENU.getVal());
            List<MealMenu> menus = new ArrayList<>(items.size());
            for (JsonItem item : items) {
                // Each stored item holds a whole menu as JSON, which is deserialized and then
                // given the item's own entity data through toClientSynchedEntity.
                MealMenu menu = JSon.fromJson(item.getJsonData(), MealMenu.class);
                item.toClientSynchedEntity(menu);
                menus.add(menu);
            }
            return menus;
        }, resultCallback::call);
    }

    @Override
    public void addMenu(String menuName, CalendarContent.MealContent mealContent, ICallback<MealMenu> callback) {

        SqlExecutor.runTransaction(() -> {
            MealMenu mealMenu = new MealMenu();
            mealMenu.setName(menuName);
            IRecipeDAO rcpDAO = AppComponents.getRecipeDAO();
            for (MealRecipe mr : mealContent.getMealRecipes()) {
                // Menus keep the recipe's entity UUID, not the numeric id that calendar rows use,
                // and getByEntityId resolves that UUID when the menu is loaded or applied.
                UUID rcpEntityId = rcpDAO.getEntityIdFromId(mr.getIdRecipe());
                MealMenu.MealMenuRecipe menuRcp = new MealMenu.MealMenuRecipe(mr.getMealService(), rcpEntityId);
                mealMenu.getContent().add(menuRcp);
            }
            IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();

            JsonItem item = new JsonItem(mealMenu, JsonItem.ItemType.MEAL_MENU);
            dao.addItem(item);
            return mealMenu;
        }, success -> {
            // The callback is optional here, unlike in the update and delete methods, which call
            // it without a null check.
            if (callback != null) {
                callback.call(success);
            }
        });

    }

    @Override
    public void updateMealMenu(MealMenu menu, Runnable callback) {
        SqlExecutor.runTransaction(() -> {
            IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();
            // The menu is serialized again as a whole, and the DAO replaces the stored item with
            // it.
            JsonItem item = new JsonItem(menu, JsonItem.ItemType.MEAL_MENU);
            dao.updateItem(item);
            return null;
        }, result -> callback.run());
    }

    @Override
    public void loadMealContentFromMenu(MealMenu menu, ICallback<CalendarContent.MealContent> callback) {
        SqlExecutor.run(() -> {
            IRecipeDAO rcpDao = AppComponents.getRecipeDAO();
            // Recipes are numbered 0, 1, 2 and so on in menu order, which keeps the menu's
            // ordering across all services.
            int ndx = 0;
            LocalDate now = LocalDate.now();
            List<MealRecipe> recipes = new ArrayList<>(menu.getContent().size());
            for (MealMenu.MealMenuRecipe r : menu.getContent()) {
                IRecipeForList recipe = rcpDao.getByEntityId(r.getRcpId());
                // The content is not saved and belongs to no calendar slot: it uses today's date
                // and Meal.OTHER. The main picture is copied onto each row so the rows can display
                // it.
                MealRecipe mealRecipe = new MealRecipe(recipe, now, Meal.OTHER, r.getService(), 0);
                mealRecipe.setIdMainPicture(recipe.getIdMainPicture());
                mealRecipe.setNdx(ndx);
                recipes.add(mealRecipe);
                ndx++;
            }
            // An empty generic note and an empty guest note are supplied so the content always has
            // both entries.
            CalendarNote note = new CalendarNote(now, Meal.OTHER, CalendarNote.NoteType.GENERIC_NOTE, "");
            CalendarNote guests = new CalendarNote(now, Meal.OTHER, CalendarNote.NoteType.GUESTS, "");

            return new CalendarContent.MealContent(now, Meal.OTHER, recipes, note, guests);
        }, callback::call);
    }

    @Override
    public void deleteMenu(UUID entityId, Runnable callback) {
        SqlExecutor.runTransaction(() -> {
            IJsonItemsDAO dao = AppComponents.getJsonItemsDAO();
            dao.deleteItem(entityId);
            // The callback runs on completion with no result passed to it.
            return null;
        }, result -> callback.run());

    }


}
