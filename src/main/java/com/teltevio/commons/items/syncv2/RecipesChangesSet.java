/*
 * Lists changed recipes as id-revision metadata, together with the server timestamp given at
 * construction.
 */
package com.teltevio.commons.items.syncv2;

import java.util.List;

public class RecipesChangesSet {
    public long _serverTimestamp;
    public List<RecipeMeta> _recipeMetas;

    public RecipesChangesSet(long serverTimestamp, List<RecipeMeta> recipeMetas) {
        _serverTimestamp = serverTimestamp;
        _recipeMetas = recipeMetas;
    }
}
