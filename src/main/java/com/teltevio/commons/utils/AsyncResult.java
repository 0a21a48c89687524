/*
 * Holds either a result or an AsyncException, with the other left null; which one depends on the
 * constructor called.
 */
package com.teltevio.commons.utils;

public class AsyncResult<T> {
    private final T _result;
    private final AsyncException _exception;

    public AsyncResult(T result) {
        _result = result;
        _exception = null;
    }

    public AsyncResult(AsyncException exception) {
        _result = null;
        _exception = exception;
    }
}
