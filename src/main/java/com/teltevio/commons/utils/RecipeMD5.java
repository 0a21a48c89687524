/*
 * Builds a deterministic UUID fingerprint of a recipe's content fields, so recipes with identical
 * values get the same id. The fields are joined with length prefixes and hashed by
 * UUID.nameUUIDFromBytes, which uses MD5.
 */
package com.teltevio.commons.utils;

import com.teltevio.commons.items.Recipe;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class RecipeMD5 {

    public static UUID fullhash(Recipe recipe) {
        StringBuilder sb = new StringBuilder();
        append(sb, recipe.getTitle());
        append(sb, recipe.getPresentation());
        append(sb, JSon.toJson(recipe.getRecipeContent()));
        append(sb, recipe.getRating());
        append(sb, recipe.isFavorite());
        append(sb, recipe.getHasBeenTried());
        append(sb, recipe.getDifficulty());
        // With no source link nothing is appended, whereas other null fields add "0:|".
        if (recipe.getSourceLink() != null) {
            append(sb, recipe.getSourceLink().getName());
            append(sb, recipe.getSourceLink().getUrl());
        }
        return UUID.nameUUIDFromBytes(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void append(StringBuilder sb, Object value) {
        String text = value == null ? "" : value.toString();
        // The length prefix keeps field boundaries unambiguous: "ab" then "c" gives 2:ab|1:c|,
        // while "a" then "bc" gives 1:a|2:bc|. Null and "" both give 0:|.
        sb.append(text.length()).append(':').append(text).append('|');
    }
}
