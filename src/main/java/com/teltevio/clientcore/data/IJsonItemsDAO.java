/*
 * Stores JsonItem records keyed by a UUID bound to the mapping as idEntity and lists them by an
 * integer type value; its sync_ methods share their names with those of the grocery list DAO.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.items.JsonItem;
import com.teltevio.commons.items.syncv2.SynchedItemRevision;

import java.util.List;
import java.util.UUID;

import org.apache.ibatis.annotations.Param;

public interface IJsonItemsDAO {
    JsonItem getItem(@Param("idEntity") UUID itemId);

    boolean itemExists(@Param("idEntity") UUID itemId);

    /**
     * typeValue reaches the mapping as typeVal.
     */
    List<JsonItem> getJsonItemsByType(@Param("typeVal") int typeValue);

    void addItem(JsonItem itemJson);

    void updateItem(JsonItem itemJson);

    void deleteItem(@Param("idEntity") UUID idItem);

    List<JsonItem> sync_loadChangedItems();

    void sync_updateItemRevision(SynchedItemRevision item);

    void sync_markItemModified(@Param("idEntity") UUID idEntity);

    List<UUID> sync_getItemsIdsNotLocallyChanged();
}
