/*
 * Declares the read side of the recipe index: turning a RecipeQuery into a RecipeQueryResult, with
 * an overload taking keyword-change and list-invalid flags, plus closing, an index-changed notice
 * and a listener for the loaded source list.
 */
package com.teltevio.clientcore.indexer;

import java.io.IOException;
import java.util.List;

public interface IRecipeSearcher {
	RecipeQueryResult executeRecipeQuery(RecipeQuery query);
	RecipeQueryResult executeRecipeQuery(RecipeQuery query, boolean keywordsChanged, boolean recipeListInvalid);
	void close() throws IOException;
	void onIndexChanged();

    void setSourceListLoadedListener(ISourceListLoadedListener listener);

    /**
     * Having a single method, the listener can be supplied as a lambda.
     */
    @FunctionalInterface
    public interface ISourceListLoadedListener {
        void onSourceListLoaded(final List<String> sources);
    }
}
