/*
 * Declares the tag manager contract: loading with an optional event, and access to the root tag or
 * an immutable model. Tags can be looked up by one id or a collection of ids, and added, updated,
 * deleted or cleared.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.Tag;

import java.util.Collection;
import java.util.Set;

public interface ITagManager {

	void loadTags(boolean fireEvent) throws Exception;

	void fireTagsLoadedEvent();

	Tag getRootTag();

	ImmutableTagsModel getImmutableTagsModel();

	Tag getTag(int tagId);

	void addNewTag(Tag tag) throws Exception;

	void updateTag(int tagId, String name, int parentId) throws Exception;

	void deleteTag(int tagId) throws Exception;

	void clear();

	/**
	 * Returns a Set of tags for the given ids.
	 */
	Set<Tag> getTags(Collection<Integer> tagIds);

}
