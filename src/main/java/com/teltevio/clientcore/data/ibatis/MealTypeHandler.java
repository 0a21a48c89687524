/*
 * Maps Meal to an int column through getVal and fromValue.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.commons.items.Meal;

public class MealTypeHandler extends IntValEnumTypeHandler<Meal>
{
	public MealTypeHandler()
	{
		super(Meal::getVal, Meal::fromValue);
	}
}
