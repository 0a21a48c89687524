/*
 * Loads and stores recently used email addresses through the current thread's session, turning any
 * failure, including a missing session, into a DAOException. The original exception is logged, and
 * the DAOException carries only a user-facing French message.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.DAOException;
import com.teltevio.clientcore.data.IRecentEmailsDAO;

import java.util.List;

public class RecentEmailsDAO implements IRecentEmailsDAO {

	@Override
	public List<String> getRecentEmails() throws DAOException
	{
		try
		{
			return MyBatis.getSession().selectList("getRecentEmails");
		}
		catch (Exception e)
		{
			Logger.error("getRecentEmails failed.", e);
			throw new DAOException("Erreur lors du chargement des contacts récents.");
		}
	}

	@Override
	public void insertRecentEmail(String email) throws DAOException
	{
		try
		{
			MyBatis.getSession().insert("insertRecentEmail", email);
		}
		catch (Exception e)
		{
			Logger.error("insertRecentEmail failed.", e);
			throw new DAOException("Erreur lors de la mise à jour des contacts récents.");
		}
	}
}
