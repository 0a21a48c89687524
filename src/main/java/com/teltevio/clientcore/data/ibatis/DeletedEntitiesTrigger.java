package com.teltevio.clientcore.data.ibatis;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.TriggerAdapter;

/**
 * A trigger for H2 when a row get deleted in a syncable table
 */
public class DeletedEntitiesTrigger extends TriggerAdapter
{
	private String _tableName;
	private static ThreadLocal<Boolean> _isSyncServiceThread = new ThreadLocal<>();

	public static void setIsSyncServiceThread(boolean isSyncServiceThread)
	{
		if (isSyncServiceThread)
			_isSyncServiceThread.set(Boolean.TRUE);
		else
			_isSyncServiceThread.set(null);
	}
	
	public void init(Connection con, String schemaName, String triggerName, String tableName, boolean before, int type) throws SQLException
	{
		super.init(con, schemaName, triggerName, tableName, before, type);
		_tableName = tableName.toUpperCase();
	}

	public void fire(Connection con, ResultSet oldRow, ResultSet newRow) throws SQLException
	{
		// No need to record deleted entities made by a sync service thread.
		if (_isSyncServiceThread.get() == Boolean.TRUE)
			return;

		if (oldRow.getLong("REVISION") > -1)
		{
			Object entityId = null;

			// Special case of meals_services table: its id column is ID_SERVICE.
			if (tableName.equals("MEALS_SERVICES"))
				entityId = oldRow.getObject("ID_SERVICE");
			else
				entityId = oldRow.getObject("ID_ENTITY");

			if (entityId == null)
			{
				// Should never happen.
				System.out.println("Entity id is null in DeletedEntitiesTrigger.");
				return;
			}

			try(PreparedStatement st = con.prepareStatement("insert into DELETED_ENTITIES(ID_ENTITY, TABLE_NAME) VALUES (?, ?)"))
			{
				st.setObject(1, entityId);
				st.setString(2, _tableName);
				st.executeUpdate();
			}
		}
	}
}
