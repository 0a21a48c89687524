package com.teltevio.clientcore.data.ibatis;

import com.teltevio.commons.items.CalendarNote;

public class NoteTypeTypeHandler extends IntValEnumTypeHandler<CalendarNote.NoteType>
{
	public NoteTypeTypeHandler()
	{
		super(CalendarNote.NoteType.values());
	}

	@Override
	protected int getVal(CalendarNote.NoteType item)
	{
		return item.getVal();
	}
}
