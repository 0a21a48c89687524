/*
 * Adapts the thread-bound sessions of MyBatis to the ITransactionManager interface. The returned
 * transaction holds no session of its own: its close and commit, like the manager's methods, act
 * on whatever session is bound to the calling thread, so they must run on the thread that opened
 * it.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.ITransactionManager;

import java.io.IOException;

public class MyBatisTransactionManager implements ITransactionManager
{
	public static class MyBatisTransaction implements DBTransaction
	{
		@Override
		public void close() throws IOException
		{
			MyBatis.closeSession();
		}

		@Override
		public void commit() throws Exception
		{
			MyBatis.getSession().commit();
		}
	}

	@Override
	public DBTransaction openAutoCommitSession()
	{
		MyBatis.openAutocommitSession();
		return new MyBatisTransaction();
	}

	@Override
	public DBTransaction openTransactionSession()
	{
		MyBatis.openTransactionSession();
		return new MyBatisTransaction();
	}

	@Override
	public void close()
	{
		MyBatis.closeSession();
	}

	@Override
	public void rollback()
	{
		MyBatis.getSession().rollback();
	}

	@Override
	public void commit()
	{
		MyBatis.getSession().commit();
	}
}
