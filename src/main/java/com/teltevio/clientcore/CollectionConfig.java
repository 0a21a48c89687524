/*
 * Key/value configuration store for the collection, kept through IConfigDAO with all values held
 * as strings. Reads and deletes run through SqlExecutor.execTask, and the async variants queue a
 * SqlTask on SqlExecutor.run with result and error callbacks. set does an insert-or-update and is
 * called directly, not wrapped in a task. setAsync runs that same set inside a task.
 */
package com.teltevio.clientcore;

import com.teltevio.clientcore.data.SqlExecutor;
import com.teltevio.clientcore.data.SqlTask;
import com.teltevio.clientcore.data.SqlTaskInterfaces;
import com.teltevio.clientcore.data.ibatis.IConfigDAO;

import org.apache.commons.lang3.StringUtils;

public class CollectionConfig implements ICollectionConfig {

    public static final String SYNC_ID = "SYNC_ID";
    public static final String SYNC_REV_SEQUENCE_ID = "SYNC_REV_SEQUENCE_ID";
    public static final String SYNC_EMAIL = "SYNC_EMAIL";
    public static final String SYNC_LAST_SERVER_TIMESTAMP = "SYNC_LAST_SERVER_TIMESTAMP";

    @Override
    public void setLong(String key, long value) throws Exception {
        set(key, String.valueOf(value));
    }
    /**
     * Parses the stored decimal string, e.g. "42" gives 42. A null or blank value returns
     * defaultValue, and non-numeric text throws NumberFormatException.
     */
    public long getLong(String key, long defaultValue) throws Exception {
        String storedVal = get(key);
        if (StringUtils.isNotBlank(storedVal)) {
            return Long.parseLong(storedVal);
        }
        return defaultValue;
    }

    @Override
    public String get(final String key) throws Exception {
        return SqlExecutor.execTask(new SqlTask<String>(() -> {
            return AppComponents.getConfigDAO().getConfig(key);
        }));
    }

    /**
     * Upsert: a null result from getConfig means the key has no row yet, so the value is inserted;
     * otherwise the existing row is updated.
     */
    public void set(final String key, final String val) throws Exception {
        IConfigDAO dao = AppComponents.getConfigDAO();
        if (dao.getConfig(key) == null) {
            dao.insertConfig(key, val);
        } else {
            dao.updateConfig(key, val);
        }
    }

    @Override
    public void getAsync(String key, 
            SqlTaskInterfaces.IResultCallback<String> resultCallback) {
        // Passes a null error callback to the three-argument overload.
        getAsync(key, resultCallback, null);
    }

    @Override
    public void getAsync(final String key, 
            SqlTaskInterfaces.IResultCallback<String> resultCallback, 
            SqlTaskInterfaces.IErrorCallback errorCallback) {
        SqlTask<String> task = new SqlTask<>();
        task.setTask(() -> AppComponents.getConfigDAO().getConfig(key));
        task.setResultCallback(resultCallback);
        task.setErrorCallback(errorCallback);
        SqlExecutor.run(task);
    }

    @Override
    public void setAsync(final String key, final String val, 
            SqlTaskInterfaces.IErrorCallback errorCallback) {
        // Wraps the same upsert as set, so the read-then-write happens inside one queued task.
        // Failures go only to errorCallback.
        SqlTask<Void> task = new SqlTask<Void>(() -> {
            set(key, val);
            return null;
        });
        task.setErrorCallback(errorCallback);
        SqlExecutor.run(task);
    }

    public void delete(final String key) throws Exception {
        SqlExecutor.execTask(new SqlTask<Void>(() -> {
            AppComponents.getConfigDAO().deleteConfig(key);
            return null;
        }));
    }
}
