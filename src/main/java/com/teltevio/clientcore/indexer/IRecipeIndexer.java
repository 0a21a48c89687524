/*
 * Declares the write side of a recipe index: a transaction bracket with prepare, commit and
 * rollback, per-recipe add, update and delete calls, a folder-wide delete, and index creation and
 * closing. Add and update take the folder tree and tag model along with the recipe, while deletes
 * need only the recipe or a folder id. Every mutator carries a boolean commit flag.
 */
package com.teltevio.clientcore.indexer;

import com.teltevio.commons.items.ImmutableFoldersModel;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.Recipe;

import java.io.IOException;

public interface IRecipeIndexer {
    // ops to run in a transaction
    void beginIndexationTransaction() throws IndexationException;
    void endIndexationTransaction() throws IndexationException;

    /**
     * Unlike the other transaction calls, this one declares IOException rather than
     * IndexationException.
     */
    void prepareCommit() throws IOException;
    void commit() throws IndexationException;
    void rollback() throws IndexationException;

    // ops autocommit or refresh
    void addRecipe(Recipe recipe, ImmutableFoldersModel folderTree, ImmutableTagsModel tags, boolean commit) throws IndexationException;
    void updateRecipe(Recipe recipe, ImmutableFoldersModel folderTree, ImmutableTagsModel tags, boolean commit) throws IndexationException;
    void deleteRecipe(Recipe recipe, boolean commit) throws IndexationException;
    void deleteRecipesFromFolder(int folderId, boolean commit) throws IndexationException;

    void close() throws Exception;
    boolean createNewIndex() throws Exception;
}
