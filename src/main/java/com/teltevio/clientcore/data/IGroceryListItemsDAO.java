/*
 * Stores grocery list items keyed by a UUID that is bound under the MyBatis name idEntity,
 * alongside sync_ methods for changed items, revisions and modified marks.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.GroceryListItem;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

import org.apache.ibatis.annotations.Param;

public interface IGroceryListItemsDAO {

    List<GroceryListItem> loadGroceryListItems();

    void addItem(GroceryListItem itemIngredient);

    void updateItem(GroceryListItem item);

    void deleteItem(@Param("idEntity") UUID idEntity);

    void clear();

    boolean itemExists(@Param("idEntity") UUID itemId);

    List<GroceryListItem> sync_loadChangedItems();

    void sync_updateItemRevision(SynchedItemRevision item);

    void sync_markItemModified(@Param("idEntity") UUID idEntity);

    GroceryListItem getItem(@Param("idEntity") UUID idItem);

    List<UUID> sync_getItemsIdsNotLocallyChanged();

    /**
     * Unlike deleteItem, this returns an int, which for a MyBatis delete statement is the affected
     * row count.
     */
    int sync_delete(@Param("idEntity") UUID idItem);

}
