/*
 * Builds the single MyBatis session factory for the local H2 database, installs the schema and
 * initial data when the database is empty, and binds at most one SqlSession to each thread. init
 * must run first, since the other methods use the factory it creates. A thread then opens an
 * autocommit or a transactional session, the DAOs fetch it through getSession, and closeSession
 * releases it; closeDatabase clears caches and force-closes the pool.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.SqlExecutor;

import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.h2.tools.RunScript;

public class MyBatis
{
	private static SqlSessionFactory _sqlSessionFactory;
	/**
	 * Per-thread session slot; getSession and the DAOs read it, and only the open methods and
	 * closeSession write it.
	 */
	private static final ThreadLocal<SqlSession> _threadLocal = new ThreadLocal<SqlSession>();
	/**
	 * Every session opened through the open methods, kept with weak keys so a session dropped
	 * without closeSession does not stay referenced; it is only used to report and count open
	 * sessions.
	 */
	private static WeakHashMap<SqlSession, Boolean> _sessions = new WeakHashMap<>();

	/**
	 * Returns null when the thread has no session. A session whose connection is closed, or whose
	 * state cannot be read, is closed and cleared first, so callers also get null then and may
	 * open a new one.
	 */
	public synchronized static SqlSession getSession()
	{
		SqlSession session = _threadLocal.get();
		if (session != null)
		{
			boolean remove = false;
			try
			{
				remove = session.getConnection().isClosed();
			} catch (SQLException e)
			{
				Logger.error(e);
				remove = true;
			}
			if (remove)
			{
				closeSession();
				session = null;
			}
		}
		return session;
	}

	public static SqlSessionFactory getSessionFactory()
	{
		return _sqlSessionFactory;
	}

	public synchronized static SqlSession openAutocommitSession()
	{
		// Unlike openTransactionSession, this only logs on the UI thread instead of refusing.
		if (AppConfig.isUIThread())
			Logger.debug("Opening a sql connection on the UI Thread");

		SqlSession session = getSession();
		if (session != null)
		{
			// For now forbids more than one session on a single thread.
			throw new RuntimeException("A session is already open on this thread.");
		}

		session = _sqlSessionFactory.openSession(true);
		_sessions.put(session, Boolean.TRUE);
		_threadLocal.set(session);

		return session;
	}

	public synchronized static void printSessions()
	{
		for (SqlSession s : _sessions.keySet())
		{
			try
			{
				Logger.info("SESSION: " + s.toString() + s.getConnection().getMetaData().getURL());
			}
			catch (SQLException e)
			{
				System.out.println("is closed: " + s.toString());
			}
		}
	}

	/**
	 * Opens a new SqlSession for a transaction.
	 */
	public synchronized static SqlSession openTransactionSession()
	{
		if (AppConfig.isUIThread())
			throw new RuntimeException("Cannot open a SqlSession on the UI Thread.");

		SqlSession session = getSession();
		if (session != null)
			throw new RuntimeException("Cannot create a transactionnal session. A session is already in progress on this thread.");

		session = _sqlSessionFactory.openSession(false);
		_sessions.put(session, Boolean.TRUE);
		_threadLocal.set(session);

		return session;
	}

	public synchronized static void closeSession()
	{
		SqlSession session = _threadLocal.get();
		if (session != null) {
			session.close();
			_sessions.remove(session);
		}
		// The slot is cleared even with no session present, so calling this twice is harmless.
		_threadLocal.remove();
	}

	/**
	 * Initialize the database and setup myBatis.
	 */
	public static boolean init(String databaseDir) throws Exception
	{
		boolean newInstallation = false;
		
		long start = System.nanoTime();
		
		SqlExecutor.startExecutor();
		initializeSqlSessionFactory(databaseDir);
		// Elapsed time is logged in milliseconds: 2,500,000 ns divided by 1,000,000 gives 2.
		Logger.debug("IBatis time 0:" + ((System.nanoTime() - start)/1000000L));
		
		try(SqlSession session = _sqlSessionFactory.openSession(true))
		{
			Logger.debug("IBatis time 1:" + ((System.nanoTime() - start)/1000000L));
			// Verify automatically if database needs to be installed.
			final int recipeTableExists = session.selectOne("recipeTableExists");

			Logger.debug("IBatis time 2:" + ((System.nanoTime() - start)/1000000L));
			// A count of 0 means the recipe table is missing and the database is treated as new;
			// each script runs in its own session while this one stays open.
			if (recipeTableExists == 0)
			{
				final String installScript = loadResourceAsString("/sql/install_2.0.0.sql");
				executeScript(installScript);

				// Switch locale of default db data.
				String dataScript;
				// Only the exact language code fr selects French data; any other value falls back
				// to English.
				if (AppConfig.getConfigValues().appLanguage.equals("fr"))
					dataScript = loadResourceAsString("/sql/initialdata_fr.sql");
				else
					dataScript = loadResourceAsString("/sql/initialdata_en.sql");
				executeScript(dataScript);
				newInstallation = true;
			}
		}
		Logger.debug("IBatis time 3:" + ((System.nanoTime() - start)/1000000L));

		return newInstallation;
	}

	// Configure and open IBatis session.
	private final static void initializeSqlSessionFactory(String databaseDir) throws Exception
	{
		String sqlMapConfig = loadResourceAsString("/sql/SqlMapConfig.xml");
		// The path is XML-escaped before substitution because the config is parsed as XML; a
		// directory such as A&B becomes A&amp;B.
		sqlMapConfig = StringUtils.replace(sqlMapConfig, "[databasedir]", StringEscapeUtils.escapeXml11(databaseDir));
		_sqlSessionFactory = new SqlSessionFactoryBuilder().build(new StringReader(sqlMapConfig));
	}

	// Utility method to load a resource as a String.
	private final static String loadResourceAsString(String resourcePath) throws Exception
	{
		try (InputStream inputStream = MyBatis.class.getResourceAsStream(resourcePath)) {
			return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
		}
	}

	/**
	 * Execute a SQL Script.
	 *
	 * @param sqlScript The SQL Script.
	 */
	public static void executeScript(String sqlScript) throws Exception
	{
		try (SqlSession execScriptSession = _sqlSessionFactory.openSession(false))
		{
			Connection con = execScriptSession.getConnection();
			// H2 runs every statement of the script on this one connection; commit(true) then
			// forces the commit, and an exception skips it while the session is still closed.
			RunScript.execute(con, new StringReader(sqlScript));
			execScriptSession.commit(true);
		}
	}

	/**
	 * Manually close the database. Also close the database pool.
	 *
	 * @return false if the shutdown failed.
	 */
	public static boolean closeDatabase()
	{
		try
		{
			if (_sqlSessionFactory == null)
				return true;

			Configuration configuration = _sqlSessionFactory.getConfiguration();
			Collection<Cache> caches = configuration.getCaches();
			for (Cache cache : caches)
			{
				ReadWriteLock readWriteLock = cache.getReadWriteLock();
				Lock writeLock = readWriteLock.writeLock();
				// Each cache is cleared under its write lock so no reader sees it half cleared.
				writeLock.lock();
				try
				{
					cache.clear();
				} finally
				{
					writeLock.unlock();
				}
			}
			SqlExecutor.shutdown();

			if (_sessions.size() > 0)
			{
				Logger.info("Waiting for sessions to close. " + _sessions.size());

				// Open sessions get a single 500 ms grace period; after that the pool is closed
				// whether or not they finished.
				Thread.sleep(500);

				Logger.info("Sessions will be force closed. " + _sessions.size());
			}

			// Assumes the configured data source is pooled; any other type throws here and the
			// method returns false.
			PooledDataSource ds = (PooledDataSource) getSessionFactory().getConfiguration().getEnvironment().getDataSource();
			ds.forceCloseAll();

		} catch (Exception e)
		{
			Logger.error("Failed to manually shutdown the database.", e);
			return false;
		}
		return true;
	}
}
