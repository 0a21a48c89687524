/*
 * Adapter that turns an IAsynchTask and optional callbacks into an ISqlTask for SqlExecutor.
 * runAsync delegates to the wrapped task and onResult forwards to the result callback. onError
 * prefers the error callback and otherwise falls back to the error handler with either the custom
 * message or the generic one. Without setTransaction(true) the task runs in auto-commit mode.
 */
package com.teltevio.clientcore.data;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.commons.utils.AsyncException;

public class SqlTask<T> implements ISqlTask<T> {

    private boolean _isTransaction;
    private SqlTaskInterfaces.IAsynchTask<T> _task;
    private SqlTaskInterfaces.IResultCallback<T> _resultCallback;
    private SqlTaskInterfaces.IErrorCallback _errorCallback;
    private String _onErrorMessage;

    public SqlTask() {
    }

    /**
     * Leaves the task null, so runAsync returns null until setTask is called.
     */
    public SqlTask(String onErrorMessage) {
        _onErrorMessage = onErrorMessage;
    }

    public SqlTask(boolean isTransaction) {
        _isTransaction = isTransaction;
    }

    public SqlTask(String onErrorMessage, SqlTaskInterfaces.IAsynchTask<T> task) {
        _onErrorMessage = onErrorMessage;
        _task = task;
    }

    public SqlTask(SqlTaskInterfaces.IAsynchTask<T> task, SqlTaskInterfaces.IResultCallback<T> resultCallback) {
        setTask(task);
        setResultCallback(resultCallback);
    }

    public SqlTask(SqlTaskInterfaces.IAsynchTask<T> task, SqlTaskInterfaces.IResultCallback<T> resultCallback, SqlTaskInterfaces.IErrorCallback errorCallback) {
        _task = task;
        _resultCallback = resultCallback;
        _errorCallback = errorCallback;
    }

    /**
     * Delegates with a null result callback; the error callback also stays null, so failures reach
     * showError.
     */
    public SqlTask(SqlTaskInterfaces.IAsynchTask<T> task) {
        this(task, null);
    }

    public void setTask(SqlTaskInterfaces.IAsynchTask<T> task) {
        _task = task;
    }

    public void setResultCallback(SqlTaskInterfaces.IResultCallback<T> resultCallback) {
        _resultCallback = resultCallback;
    }

    public void setErrorCallback(SqlTaskInterfaces.IErrorCallback errorCallback) {
        _errorCallback = errorCallback;
    }

    public void setTransaction(boolean transaction) {
        _isTransaction = transaction;
    }

    @Override
    public boolean isTransaction() {
        return _isTransaction;
    }

    @Override
    public T runAsync() throws Exception {
        // With no task, nothing runs and the result is null, which is still reported through
        // onResult.
        if(_task != null)
            return _task.runAsync();

        return null;
    }

    @Override
    public void onResult(T result) {
        if(_resultCallback != null) {
            _resultCallback.onResult(result);
        }
    }

    @Override
    public void onError(AsyncException e) {
        // An error callback replaces the default display entirely; it can call showError itself,
        // since that method is public.
        if(_errorCallback != null) {
            _errorCallback.onError(e);
        }
        else {
            showError(e);
        }
    }

    public void showError(AsyncException e) {
        // A message set by the constructor or setOnErrorMessage turns the generic error into a
        // specific one.
        if(_onErrorMessage != null) {
            AppComponents.getErrorHandler().showErrorMessage(_onErrorMessage, e);
        }
        else {
            AppComponents.getErrorHandler().showGenericErrorMessage(e);
        }
    }

    public void setOnErrorMessage(String onErrorMessage) {
        _onErrorMessage = onErrorMessage;
    }
}
