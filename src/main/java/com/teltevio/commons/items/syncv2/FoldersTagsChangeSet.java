/*
 * Holds changed folders and tags in two public lists that start empty, plus a server timestamp
 * that defaults to zero.
 */
package com.teltevio.commons.items.syncv2;

import com.teltevio.commons.items.Folder;
import com.teltevio.commons.items.Tag;

import java.util.ArrayList;
import java.util.List;

public class FoldersTagsChangeSet {
    public long _serverTimestamp;
    public List<Folder> _folders = new ArrayList<>();
    public List<Tag> _tags = new ArrayList<>();
}
