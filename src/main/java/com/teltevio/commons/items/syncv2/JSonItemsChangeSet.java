/*
 * Wraps changed JSON items with a public server timestamp that the constructor leaves at zero.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.JsonItem;

import java.util.List;

public class JSonItemsChangeSet {
    public long _serverTimestamp;
    public List<JsonItem> _items;

    public JSonItemsChangeSet(List<JsonItem> items) {
        _items = items;
    }
}
