package com.teltevio.clientcore.data.ibatis;

import com.teltevio.commons.items.MealService;

public class MealServiceTypeHandler extends IntValEnumTypeHandler<MealService>
{
	public MealServiceTypeHandler()
	{
		super(MealService.values());
	}

	@Override
	protected int getVal(MealService item)
	{
		return item.getVal();
	}
}
