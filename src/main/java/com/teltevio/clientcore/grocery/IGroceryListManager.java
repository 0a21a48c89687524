/*
 * Loads and saves grocery list items and categories asynchronously, passing results or a success
 * flag to a callback, and clears the list.
 */
package com.teltevio.clientcore.grocery;

import com.teltevio.commons.items.GroceriesCategories;
import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.utils.ICallback;

import java.util.List;

public interface IGroceryListManager {

    void loadGroceryListItems(ICallback<List<GroceryListItem>> callback);

    void saveGroceryListItems(List<GroceryListItem> items, ICallback<Boolean> callback);

    void loadCategories(ICallback<GroceriesCategories> callback);

    /**
     * Categories are saved as one string, though they load as a GroceriesCategories object.
     */
    void saveCategories(String categories, ICallback<Boolean> callback);

    void clearGroceryList();
}
