package com.teltevio.commons.items;

import com.teltevio.commons.CommonsRes;

import java.util.UUID;

/** The categories of the grocery list, one per line, stored as the single JsonItem of type GROCERY_LIST_CATEG. */
public class GroceriesCategories extends ClientSyncedEntity {
    public static final UUID GROCERY_LIST_CATEG_ENTITY_ID = UUID.fromString("6a1c3f2e-0b7d-4c55-9f0e-3d2b8e1a7c40");

    private String _categories;

    public GroceriesCategories() {
        setEntityId(GROCERY_LIST_CATEG_ENTITY_ID);
    }

    public GroceriesCategories(String categories) {
        this();
        _categories = categories;
    }

    public static GroceriesCategories createDefault() {
        return new GroceriesCategories(CommonsRes.text("groceries.default_categories").replace("|", "\n"));
    }

    public String getCategories() {
        return _categories;
    }
}
