/*
 * Runnable client that runs friends recipe searches from queries, can repeat the last one and
 * accepts a ready first result.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.commons.friends.FriendsRecipeQueryResult;

public interface IFriendsRecipesSearchClient extends Runnable {

    void init();

    void search(FriendsRecipeQuery query);

    void relaunchLastQuery();

    void setFirstResult(FriendsRecipeQueryResult result);
}
