/*
 * Stores Difficulty in MyBatis as its getVal int and reads it back through Difficulty.fromValue.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.commons.items.Difficulty;

public class DifficultyTypeHandler extends IntValEnumTypeHandler<Difficulty>
{
	public DifficultyTypeHandler()
	{
		super(Difficulty::getVal, Difficulty::fromValue);
	}
}
