/*
 * Extends the meal recipe with the UUID of the recipe it refers to, read and written through plain
 * accessors.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.MealRecipe;

import java.util.UUID;

public class SynchedMealRecipe extends MealRecipe {
    private UUID _recipeEntityId;

    public UUID getRecipeEntityId() {
        return _recipeEntityId;
    }

    public void setRecipeEntityId(UUID recipeEntityId) {
        _recipeEntityId = recipeEntityId;
    }
}
