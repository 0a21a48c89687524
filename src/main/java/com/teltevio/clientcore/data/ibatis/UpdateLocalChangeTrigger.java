/*
 * Marks each row the H2 trigger fires on with LOCAL_CHANGE: true by default, and false when the
 * current thread was flagged as the sync service. The row is left untouched when the thread has
 * disabled the trigger. Both flags are thread-locals, so they apply only to SQL run on the thread
 * that set them, until that thread clears them.
 */
package com.teltevio.clientcore.data.ibatis;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.h2.tools.TriggerAdapter;

/**
 * Trigger qui sert à spécifier si une transaction vient du service de synchronisation ou non.
 */
public class UpdateLocalChangeTrigger extends TriggerAdapter {

	/**
	 * Only true or null is ever stored here, and null means the flag is off.
	 */
	private static ThreadLocal<Boolean> _isSyncServiceThread = new ThreadLocal<Boolean>();
	private static ThreadLocal<Boolean> _disableTriggerForThread = new ThreadLocal<Boolean>();

	public static void setIsSyncServiceThread(boolean isSyncServiceThread) {
		if (isSyncServiceThread) {
			_isSyncServiceThread.set(true);
		} else {
			_isSyncServiceThread.set(null);
		}
	}

	public static void disableTriggerForThread(boolean disable) {
		if (disable) {
			_disableTriggerForThread.set(true);
		} else {
			_disableTriggerForThread.set(null);
		}
	}

	@Override
	public void init(Connection con, String schemaName, String triggerName, String tableName, boolean before, int type)
			throws SQLException {

		super.init(con, schemaName, triggerName, tableName, before, type);
	}

	@Override
	public void fire(Connection conn, ResultSet oldRow, ResultSet newRow) throws SQLException {

		// The disable flag is checked first, so it wins over the sync-service flag.
		if (_disableTriggerForThread.get() != null)
			return;

		boolean localChange = _isSyncServiceThread.get() == null;

		newRow.updateBoolean("LOCAL_CHANGE", localChange);
	}

}
