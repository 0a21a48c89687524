/*
 * Sorts deleted entities into one list per table by their table name, keeps a public server
 * timestamp, and can count the entities or collect their ids. The constructor passes each given
 * entity through add, so building from a list and adding entities one at a time give the same
 * grouping.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.synch.DeletedEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class DeletedEntitiesChangeSet {
    public long _serverTimeStamp;
    public List<DeletedEntity> _deletedFolders = new ArrayList<>();
    public List<DeletedEntity> _deletedTags = new ArrayList<>();
    public List<DeletedEntity> _deletedRecipes = new ArrayList<>();
    public List<DeletedEntity> _deletedRecipePics = new ArrayList<>();
    public List<DeletedEntity> _deletedMealRecipes = new ArrayList<>();
    public List<DeletedEntity> _deletedCalendarNotes = new ArrayList<>();
    public List<DeletedEntity> _deletedJsonItems = new ArrayList<>();
    public List<DeletedEntity> _deletedGroceryListItems = new ArrayList<>();

    public DeletedEntitiesChangeSet(long serverTimeStamp, List<DeletedEntity> entities) {
        _serverTimeStamp = serverTimeStamp;
        for (DeletedEntity entity : entities)
            add(entity);
    }

    public void add(DeletedEntity entity) {
        // Matching ignores case because the name is upper-cased first; a null table name becomes
        // the empty string, which no case matches. For example, "recipes" goes to _deletedRecipes,
        // while null or "notes" falls to the default.
        String table = entity.getTableName() == null ? "" : entity.getTableName().toUpperCase();
        switch (table) {
            case "FOLDERS" -> _deletedFolders.add(entity);
            case "TAGS" -> _deletedTags.add(entity);
            case "RECIPES" -> _deletedRecipes.add(entity);
            case "RECIPE_PICTURES" -> _deletedRecipePics.add(entity);
            case "MEALS_RECIPES" -> _deletedMealRecipes.add(entity);
            case "CALENDAR_NOTES" -> _deletedCalendarNotes.add(entity);
            case "GROCERY_LIST_ITEMS" -> _deletedGroceryListItems.add(entity);
            // Any table not named above, including a missing one, is filed under the JSON items
            // list.
            default -> _deletedJsonItems.add(entity);
        }
    }

    /** The lists of deleted entities, one per table. */
    public List<List<DeletedEntity>> allLists() {
        // List.of gives a fixed outer list, but the inner lists are the live fields.
        return List.of(_deletedFolders, _deletedTags, _deletedRecipes, _deletedRecipePics,
                _deletedMealRecipes, _deletedCalendarNotes, _deletedJsonItems, _deletedGroceryListItems);
    }

    public int getItemsCount() {
        int count = 0;
        for (List<DeletedEntity> list : allLists())
            count += list.size();
        return count;
    }

    public Set<UUID> toSet() {
        // The set is presized to the total count; an id found in more than one list, or a null id,
        // appears only once.
        Set<UUID> ids = new HashSet<>(getItemsCount());
        for (List<DeletedEntity> list : allLists())
            for (DeletedEntity entity : list)
                ids.add(entity.getEntityId());
        return ids;
    }
}
