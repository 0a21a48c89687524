/*
 * Declares searching with a recipe query and re-running the last query.
 */
package com.teltevio.clientcore.indexer;

public interface ISearchClient {
    void search(RecipeQuery _query);
    void relaunchLastQuery();
}
