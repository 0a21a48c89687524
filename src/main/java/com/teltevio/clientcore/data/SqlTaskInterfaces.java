/*
 * Three functional interfaces: a task that returns a value and may throw, a callback for its
 * result, and one for an AsyncException.
 */
package com.teltevio.clientcore.data;

import com.teltevio.commons.utils.AsyncException;

public interface SqlTaskInterfaces {

    @FunctionalInterface
    interface IAsynchTask<T> {
        T runAsync() throws Exception;
    }

    @FunctionalInterface
    interface IResultCallback<T> {
        void onResult(T result);
    }

    @FunctionalInterface
    interface IErrorCallback {
        void onError(AsyncException error);
    }

}
