/*
 * Maps MealService to an int column through its getVal and fromValue pair.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.commons.items.MealService;

public class MealServiceTypeHandler extends IntValEnumTypeHandler<MealService>
{
	public MealServiceTypeHandler()
	{
		super(MealService::getVal, MealService::fromValue);
	}
}
