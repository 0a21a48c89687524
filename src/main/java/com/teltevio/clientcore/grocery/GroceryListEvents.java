/*
 * Groups the application events posted about the grocery list: one signals that the list was
 * cleared and one carries the items that were saved.
 */
package com.teltevio.clientcore.grocery;

import com.teltevio.clientcore.IAppEvent;
import com.teltevio.commons.items.GroceryListItem;

import java.util.List;

public class GroceryListEvents {

    public static class GroceryListClearedEvent implements IAppEvent {

    }

    public static class GroceryListItemsSavedEvent implements IAppEvent {

        public final List<GroceryListItem> _savedItems;

        public GroceryListItemsSavedEvent(List<GroceryListItem> savedItems) {
            _savedItems = savedItems;
        }
    }
}
