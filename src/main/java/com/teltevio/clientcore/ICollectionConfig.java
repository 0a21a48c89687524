/*
 * Key-value settings store for a collection, holding string and long values. The blocking methods
 * can throw Exception. The async variants return their result and report errors through callbacks
 * instead.
 */
package com.teltevio.clientcore;

import com.teltevio.clientcore.data.SqlTaskInterfaces;

public interface ICollectionConfig
{
    void setLong(String key, long value) throws Exception;
    long getLong(String key, long defaultValue) throws Exception;
    String get(String key) throws Exception;
    void getAsync(String key, SqlTaskInterfaces.IResultCallback<String> resultCallback);
    void getAsync(String key, SqlTaskInterfaces.IResultCallback<String> resultCallback, SqlTaskInterfaces.IErrorCallback errorCallback);
    void set(String key, String value) throws Exception;
    void setAsync(String key, String value, SqlTaskInterfaces.IErrorCallback errorCallback);
    void delete(String key) throws Exception;
}
