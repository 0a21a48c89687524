/*
 * Keeps one in-memory tag tree, built from the tag data-access object, and announces it on the
 * application event bus. loadTags fetches all tags for the UI language and swaps in a new model,
 * which the lookup methods read; until the first load or clear the model is null, so lookups
 * return null or an empty set. Edits and deletes go to the data-access object and change the
 * cached Tag objects in place rather than rebuilding the model.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.IAppEvent;
import com.teltevio.clientcore.IAppEventBus;
import com.teltevio.clientcore.data.ITagsDAO;
import com.teltevio.commons.items.ImmutableTagsModel;
import com.teltevio.commons.items.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class TagManager implements ITagManager
{
	public static class TagsLoadedEvent implements IAppEvent
	{
		public ImmutableTagsModel _tags;
		
		public TagsLoadedEvent(ImmutableTagsModel tags)
		{
			_tags = tags;
		}

	}

	private ImmutableTagsModel _immutableTagsModel;
	private ITagsDAO _tagDAO;
	private IAppEventBus _appEventBus;
	
	public TagManager(ITagsDAO tagDAO, IAppEventBus appEventBus)
	{
		this._tagDAO = tagDAO;
		this._appEventBus = appEventBus;
	}
	
	@Override
	public void fireTagsLoadedEvent()
	{
		// Posts whatever model is current, so listeners get null if nothing has been loaded or
		// cleared yet.
		_appEventBus.post(new TagsLoadedEvent(_immutableTagsModel));		
	}

	@Override
	public synchronized Tag getRootTag()
	{
		if (_immutableTagsModel != null)
			return _immutableTagsModel.getRootTag();
		else
			return null;
	}

	@Override
	public ImmutableTagsModel getImmutableTagsModel()
	{
		return _immutableTagsModel;
	}

	@Override
	public synchronized Tag getTag(int id)
	{
		if (_immutableTagsModel != null)
			return _immutableTagsModel.getTag(id);
		else
			return null;
	}

	@Override
	public Set<Tag> getTags(Collection<Integer> ids)
	{
		// The field is read once so a model swapped in by loadTags during the loop cannot mix two
		// trees; unknown ids are skipped and duplicates collapse, so the set can be smaller than
		// ids.
		ImmutableTagsModel tags = _immutableTagsModel;
		if (tags == null)
			return new HashSet<>();
		
		Set<Tag> tagSet = new HashSet<>(ids.size());
		for(Integer id : ids)
		{
			Tag tag = tags.getTag(id);
			if (tag != null)
				tagSet.add(tag);
		}
		return tagSet;
	}
	
	@Override
	public synchronized void loadTags(boolean fireEvent) throws Exception
	{
		long start = System.nanoTime();
		// Only French is requested as is; every other language falls back to English, so a default
		// locale of de loads the en labels.
		String lang = Locale.getDefault().getLanguage();
		if (!lang.equals("fr"))
			lang = "en";

		List<Tag> tags = _tagDAO.loadAllTags(lang);
		_immutableTagsModel = new ImmutableTagsModel(tags);

		if (fireEvent)
			fireTagsLoadedEvent();
			
		// Elapsed nanoseconds divided by 1,000,000 give milliseconds; 25,000,000 ns prints 25.
		System.out.println("time loadTags() :" + String.valueOf((System.nanoTime() - start)/1000000));
	}

	@Override
	public void addNewTag(Tag newTag) throws Exception
	{
		_tagDAO.addTag(newTag);
	}

	@Override
	public void updateTag(int idTag, String title, int idParent) throws Exception
	{
		Tag tag = getTag(idTag);
		
		// don't change rootTag
		if (tag == _immutableTagsModel.getRootTag())
			return;
		
		// The cached Tag object is changed before it is passed to updateTag, so readers of the
		// current model see the new label and parent id without a reload.
		tag.setIdParent(idParent);
		tag.setLabel(title);
		
		_tagDAO.updateTag(tag);
	}

	@Override
	public void deleteTag(int idTag) throws Exception
	{
		deleteTagRecurs(idTag);
	}

	private void deleteTagRecurs(int idTag) throws Exception
	{
		Tag tag = getTag(idTag);

		// don't delete rootTag
		if (tag == _immutableTagsModel.getRootTag())
			return;
		
		// Each tag is deleted before its children, and every child goes through the same
		// recursion, so a whole subtree is removed depth first.
		_tagDAO.deleteTag(idTag);
		
		// On supprime les tags enfants récursivement
		Iterator<Tag> iter = tag.getChilds().iterator();
		while(iter.hasNext())
		{
			deleteTagRecurs(iter.next().getId());
			
			iter.remove(); // le tag est enlevé des enfants de son parent
		}
	}

	@Override
	public void clear()
	{
		// Uses an empty model rather than null, so getTags and the posted event carry an actual,
		// empty tree.
		_immutableTagsModel = new ImmutableTagsModel(new ArrayList<>(0));

		_appEventBus.post(new TagsLoadedEvent(_immutableTagsModel));
	}
}
