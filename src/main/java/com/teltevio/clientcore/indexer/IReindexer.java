/*
 * Declares recipe reindexing, reporting progress to a listener as current and total recipe counts.
 */
package com.teltevio.clientcore.indexer;

public interface IReindexer {
    void reindexRecipes(IIndexerProgressListener progressListener) throws Exception;

    public interface IIndexerProgressListener {
        void onIndexationProgress(int p_CurrentRecipe, int p_TotalRecipesCount);
    }
}
