package com.teltevio.commons.items;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The tags tree of a collection, built once from the flat list of tags read from the database.
 */
public class ImmutableTagsModel {
    private final Map<Integer, Tag> _byId = new HashMap<>();
    private final Tag _root;

    public ImmutableTagsModel(List<Tag> tags) {
        _root = SyncedEntityWithParent.buildTree(tags, _byId);
    }

    public Tag getRootTag() {
        return _root;
    }

    public Tag getTag(int tagId) {
        return _byId.get(tagId);
    }

    public Map<UUID, Tag> createLookupByEntityId() {
        return SyncedEntityWithParent.lookupByEntityId(_byId);
    }
}
