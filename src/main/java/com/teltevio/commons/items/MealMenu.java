/*
 * Names a menu and keeps an ordered list of entries, each pairing a course with a recipe entity
 * id; the list starts empty and getContent hands out the list itself for callers to fill.
 */
package com.teltevio.commons.items;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A meal saved as a reusable menu, stored as a JsonItem of type MEAL_MENU. */
public class MealMenu extends ClientSyncedEntity {

    /**
     * No setters, so changing an entry's course or recipe means replacing the entry in the list.
     */
    public static class MealMenuRecipe {
        private MealService _service;
        private UUID _rcpId;

        public MealMenuRecipe(MealService service, UUID rcpId) {
            _service = service;
            _rcpId = rcpId;
        }

        public MealService getService() {
            return _service;
        }

        public UUID getRcpId() {
            return _rcpId;
        }
    }

    private String _name;
    private List<MealMenuRecipe> _content = new ArrayList<>();

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public List<MealMenuRecipe> getContent() {
        return _content;
    }
}
