package com.teltevio.commons.items;

import com.teltevio.commons.utils.JSon;

/** A synced entity stored (and synced) as a JSON document, with the type of entity it holds. */
public class JsonItem extends ClientSyncedEntity {

    public enum ItemType {
        MEAL_MENU(0),
        GROCERY_LIST_CATEG(1),
        EMAIL_CONTACT(2);

        private final int _val;

        ItemType(int val) {
            _val = val;
        }

        public int getVal() {
            return _val;
        }
    }

    private int _itemType;
    private String _jsonData;

    public JsonItem() {
    }

    public JsonItem(ClientSyncedEntity entity, ItemType itemType) {
        setEntityId(entity.getEntityId());
        setRevision(entity.getRevision());
        _itemType = itemType.getVal();
        _jsonData = JSon.toJson(entity);
    }

    /** Gives the entity deserialized from this item the sync data of the item. */
    public void toClientSynchedEntity(ClientSyncedEntity entity) {
        entity.setEntityId(getEntityId());
        entity.setRevision(getRevision());
        entity.setHasLocalChange(getHasLocalChange());
    }

    public int getItemType() {
        return _itemType;
    }

    public void setItemType(int itemType) {
        _itemType = itemType;
    }

    public String getJsonData() {
        return _jsonData;
    }

    public void setJsonData(String jsonData) {
        _jsonData = jsonData;
    }
}
