/*
 * Joins the work, result and error callbacks with the flag SqlExecutor reads to choose a
 * transactional session.
 */
package com.teltevio.clientcore.data;

public interface ISqlTask<T> extends SqlTaskInterfaces.IAsynchTask<T>, SqlTaskInterfaces.IResultCallback<T>, SqlTaskInterfaces.IErrorCallback {
    boolean isTransaction();
}
