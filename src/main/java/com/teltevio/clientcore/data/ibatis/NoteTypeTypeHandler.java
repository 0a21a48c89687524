/*
 * Maps CalendarNote.NoteType to an int column through its getVal and fromValue pair.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.commons.items.CalendarNote;

public class NoteTypeTypeHandler extends IntValEnumTypeHandler<CalendarNote.NoteType>
{
	public NoteTypeTypeHandler()
	{
		super(CalendarNote.NoteType::getVal, CalendarNote.NoteType::fromValue);
	}
}
