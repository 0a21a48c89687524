/*
 * Holds ingredient paragraphs in order; the constructor and getAllAsFlatList share the list
 * itself, not a copy, so outside edits change this object.
 */
package com.teltevio.commons.items;

import java.util.ArrayList;
import java.util.List;

public class IngredientList {
    private List<RecipeParagraph> _paragraphs = new ArrayList<>();

    public IngredientList() {
    }

    public IngredientList(List<RecipeParagraph> paragraphs) {
        _paragraphs = paragraphs;
    }

    public List<RecipeParagraph> getAllAsFlatList() {
        return _paragraphs;
    }
}
