/*
 * Bundles the parts of a recipe body: portion name, tag ids and free-text tags, notes, times,
 * nutrition, ingredients and instructions. The part objects start non-null in a new instance, and
 * tags can be set either from Tag objects or from a string of ids.
 */
package com.teltevio.commons.items;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** The body of a recipe, stored as JSON in the CONTENT column of the recipe (see Recipe.getRecipeContentJson). */
public class RecipeContent {

    /**
     * Each nutrition value is free text rather than a number, so units and format are whatever the
     * caller stores.
     */
    public static class Nutrition {
        private String _nutritionFor, _nutritionCalories, _nutritionGlucides, _nutritionLipides, _nutritionFibers;
        private String _nutritionCholest, _nutritionSugar, _nutritionSodium, _nutritionProtein;

        public void setNutritionFor(String nutritionFor) {
            _nutritionFor = nutritionFor;
        }

        public void setNutritionCalories(String nutritionCalories) {
            _nutritionCalories = nutritionCalories;
        }

        public void setNutritionGlucides(String nutritionGlucides) {
            _nutritionGlucides = nutritionGlucides;
        }

        public void setNutritionLipides(String nutritionLipides) {
            _nutritionLipides = nutritionLipides;
        }

        public void setNutritionFibers(String nutritionFibers) {
            _nutritionFibers = nutritionFibers;
        }

        public void setNutritionCholest(String nutritionCholest) {
            _nutritionCholest = nutritionCholest;
        }

        public void setNutritionSugar(String nutritionSugar) {
            _nutritionSugar = nutritionSugar;
        }

        public void setNutritionSodium(String nutritionSodium) {
            _nutritionSodium = nutritionSodium;
        }

        public void setNutritionProtein(String nutritionProtein) {
            _nutritionProtein = nutritionProtein;
        }
    }

    private String _portionName;
    private List<Integer> _tagIds = new ArrayList<>();
    private String _freeTags;
    private String _notes;
    /**
     * Non-null defaults for times, nutrition, ingredients and instructions, so their getters
     * return usable objects on a new instance.
     */
    private TimesList _timesList = new TimesList();
    private Nutrition _nutrition = new Nutrition();
    private IngredientList _ingredients = new IngredientList();
    private InstructionsList _instructions = new InstructionsList();

    public void setPortionName(String portionName) {
        _portionName = portionName;
    }

    /** Local ids of the tags of the recipe. */
    public List<Integer> getTagIds() {
        return _tagIds;
    }

    /**
     * Replaces, not merges, the ids with the local ids of the given tags in iteration order: tags
     * with ids 3 then 7 give [3, 7]. A null collection throws NullPointerException at tags.size().
     */
    public void setTags(Collection<Tag> tags) {
        _tagIds = new ArrayList<>(tags.size());
        for (Tag tag : tags)
            _tagIds.add(tag.getId());
    }

    /** Sets the tags from a V1 list of tag ids (any non-digit separator). */
    public void setTags(String v1TagIds) {
        // The list is replaced before the null check, so a null string leaves no tags rather than
        // the old ones.
        _tagIds = new ArrayList<>();
        if (v1TagIds == null)
            return;
        // Runs of non-digits split the string; split keeps a leading empty token but drops
        // trailing ones, and the empty check skips it, so ";12;5;" gives [12, 5]. A minus sign
        // counts as a separator, so "-3" gives [3], and digits beyond int range throw
        // NumberFormatException.
        for (String id : v1TagIds.split("\\D+")) {
            if (!id.isEmpty())
                _tagIds.add(Integer.valueOf(id));
        }
    }

    public String getFreeTags() {
        return _freeTags;
    }

    public void setFreeTags(String freeTags) {
        _freeTags = freeTags;
    }

    public String getNotes() {
        return _notes;
    }

    public void setNotes(String notes) {
        _notes = notes;
    }

    public TimesList getTimesList() {
        return _timesList;
    }

    public void setTimesList(TimesList timesList) {
        _timesList = timesList;
    }

    public Nutrition getNutrition() {
        return _nutrition;
    }

    public IngredientList getIngredientList() {
        return _ingredients;
    }

    public void setIngredients(IngredientList ingredients) {
        _ingredients = ingredients;
    }

    public InstructionsList getInstructionsList() {
        return _instructions;
    }

    public void setInstructions(InstructionsList instructions) {
        _instructions = instructions;
    }
}
