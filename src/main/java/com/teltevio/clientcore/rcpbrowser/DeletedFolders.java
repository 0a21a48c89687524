/*
 * Groups two mutable lists, both starting empty: folder ids and recipe pictures to delete.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.commons.items.RecipePicture;

import java.util.ArrayList;
import java.util.List;

class DeletedFolders {
	List<Integer> idFolders = new ArrayList<Integer>();
	List<RecipePicture> picsToDelete = new ArrayList<RecipePicture>();
}
