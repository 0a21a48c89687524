/*
 * Runnable web search client contract that is initialised, runs searches from recipe queries and
 * accepts an initial result.
 */
package com.teltevio.clientcore.web;

import com.teltevio.commons.websearch.WebRecipeSearchQuery;

public interface IWebSearchClient extends Runnable {

    void init();
    void search(WebRecipeSearchQuery query);

    void setFirstResult(WebQueryResult result);

}
