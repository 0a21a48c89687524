/*
 * Declares getting, updating, inserting and deleting string configuration values by key, where
 * every operation may throw DAOException.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.DAOException;

public interface IConfigDAO {

	public abstract String getConfig(String key) throws DAOException;

	public abstract int updateConfig(String key, String value) throws DAOException;

	public abstract void insertConfig(String key, String value) throws DAOException;

	public abstract void deleteConfig(String key) throws DAOException;
}
