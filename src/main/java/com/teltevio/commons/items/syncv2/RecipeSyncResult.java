/*
 * Returns the outcome of syncing one recipe: the last revision from SyncResult, the recipe's own
 * id-revision pair, and one pair for each picture.
 */
package com.teltevio.commons.items.syncv2;

import java.util.List;

public class RecipeSyncResult extends SyncResult {
    private final SynchedItemRevision _recipeRevision;
    private final List<SynchedItemRevision> _picturesRevisions;

    /**
     * The picture list is kept without copying.
     */
    public RecipeSyncResult(long lastRevision, SynchedItemRevision recipeRevision, List<SynchedItemRevision> picturesRevisions) {
        super(lastRevision);
        _recipeRevision = recipeRevision;
        _picturesRevisions = picturesRevisions;
    }

    public SynchedItemRevision getRecipeRevision() {
        return _recipeRevision;
    }

    public List<SynchedItemRevision> getPicturesRevisions() {
        return _picturesRevisions;
    }
}
