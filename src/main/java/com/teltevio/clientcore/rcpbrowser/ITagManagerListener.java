/*
 * Callback contract with one method for each tag change (reload, edit, add, delete), each
 * receiving the affected tag.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.commons.items.Tag;

public interface ITagManagerListener {
	public void onTagReloaded(Tag reloadedTag);

	public void onTagEdited(Tag editedTag);

	public void onTagAdded(Tag addedTag);

	public void onTagDeleted(Tag deletedTag);

}
