/*
 * Base for database tasks that carry their own transaction flag and report through an optional
 * ResultCallback, wrapping a success value or an AsyncException in AsyncResult. Subclasses supply
 * runAsync and assign _resultCallback; every failure is shown by the app's generic error handler
 * before the callback sees it.
 */
package com.teltevio.clientcore.data;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.commons.utils.AsyncException;
import com.teltevio.commons.utils.AsyncResult;
import com.teltevio.commons.utils.ResultCallback;

public abstract class BasicSqlTask<T> implements ISqlTask<T> {

    private boolean _isTransaction;
    /**
     * Stays null unless a subclass assigns it; in that case results are dropped and errors are
     * only displayed.
     */
    protected ResultCallback<T> _resultCallback;

    public BasicSqlTask() {
    }

    public BasicSqlTask(boolean isTransaction) {
        _isTransaction = isTransaction;
    }

    public void setTransaction(boolean isTransaction) {
        _isTransaction = isTransaction;
    }

    @Override
    public boolean isTransaction() {
        return _isTransaction;
    }

    @Override
    public void onResult(T result) {
        if (_resultCallback != null) {
            _resultCallback.onResult(new AsyncResult<>(result));
        }
    }

    @Override
    public void onError(AsyncException e) {
        AppComponents.getErrorHandler().showGenericErrorMessage(e);

        if (_resultCallback != null) {
            _resultCallback.onResult(new AsyncResult<>(e));
        }
    }
}
