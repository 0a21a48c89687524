/*
 * Carries a parent id and a title together as one argument object, read back through its two
 * getters.
 */
package com.teltevio.clientcore.data.ibatis;

public class FindDuplicateChildArg
{
	int idParent;
	String title;

	public FindDuplicateChildArg(int idParent, String title)
	{
		this.idParent = idParent;
		this.title = title;
	}

	public int getIdParent()
	{
		return idParent;
	}

	public String getTitle()
	{
		return title;
	}
}
