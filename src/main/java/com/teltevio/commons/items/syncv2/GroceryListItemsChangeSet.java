/*
 * Wraps changed grocery list items with a public server timestamp that the constructor leaves at
 * zero.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.GroceryListItem;

import java.util.List;

public class GroceryListItemsChangeSet {
    public long _serverTimestamp;
    public List<GroceryListItem> _items;

    public GroceryListItemsChangeSet(List<GroceryListItem> items) {
        _items = items;
    }
}
