/*
 * Saves reusable menus made from one meal's content and turns them back into meal content. Listing
 * and adding deliver results through an ICallback, while updating and deleting only signal
 * completion through a Runnable.
 */
package com.teltevio.clientcore.calendar;

import com.teltevio.commons.items.MealMenu;
import com.teltevio.commons.utils.ICallback;

import java.util.List;
import java.util.UUID;

public interface IMealMenuManager {

    void getMenus(ICallback<List<MealMenu>> resultCallback);
    void addMenu(String menuName, CalendarContent.MealContent mealContent, ICallback<MealMenu> callback);
    void updateMealMenu(MealMenu menu, Runnable callback);
    void loadMealContentFromMenu(MealMenu menu, ICallback<CalendarContent.MealContent> callback);
    void deleteMenu(UUID entityId, Runnable callback);

}
