/*
 * Gets, inserts, updates and deletes string configuration values by key, running named MyBatis
 * statements on the session that MyBatis.getSession() returns. Every method catches any exception,
 * logs it with its own message and throws a DAOException built from a localized text key instead.
 * The caught exception is only logged, not attached, so callers get just the localized message.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.ClientCoreRes;
import com.teltevio.clientcore.Logger;
import com.teltevio.clientcore.data.DAOException;

import java.util.HashMap;
import java.util.Map;

public class ConfigDAO implements IConfigDAO {
    @Override
    public void deleteConfig(String key) throws DAOException {
        try {
            MyBatis.getSession().delete("deleteConfig", key);
        } catch (Exception ex) {
            Logger.error("deleteConfig failed.", ex);
            throw new DAOException(ClientCoreRes.text("configdao.err.deleteconfig"));
        }
    }

    @Override
    public String getConfig(String key) throws DAOException {
        try {
            return MyBatis.getSession().selectOne("getConfig", key);
        } catch (Exception ex) {
            Logger.error("getConfig failed.", ex);
            throw new DAOException(ClientCoreRes.text("configdao.err.getconfig"));
        }
    }

    @Override
    public void insertConfig(String key, String value) throws DAOException {
        try {
            // The insert statement reads its two parameters from this map under the names key and
            // value.
            final Map<String, String> data = new HashMap<>();
            data.put("key", key);
            data.put("value", value);
            MyBatis.getSession().insert("insertConfig", data);
        } catch (Exception ex) {
            Logger.error("insertConfig failed.", ex);
            throw new DAOException(ClientCoreRes.text("configdao.err.insertconfig"));
        }
    }

    @Override
    public int updateConfig(String key, String value) throws DAOException {
        // A failure throws rather than returning, so any value returned here is the count the
        // update call itself reported.
        int nbrUpdated = 0;
        try {
            // The map uses the same key and value names as insertConfig, so the update statement
            // binds them the same way.
            final Map<String, String> data = new HashMap<>();
            data.put("key", key);
            data.put("value", value);
            nbrUpdated = MyBatis.getSession().update("updateConfig", data);
        } catch (Exception ex) {
            Logger.error("updateConfig failed.", ex);
            throw new DAOException(ClientCoreRes.text("configdao.err.updateConfig"));
        }
        return nbrUpdated;
    }
}
