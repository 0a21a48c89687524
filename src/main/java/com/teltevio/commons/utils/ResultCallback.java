/*
 * Receives an AsyncResult<T> when an asynchronous operation finishes.
 */
package com.teltevio.commons.utils;

public interface ResultCallback<T> {
    void onResult(AsyncResult<T> result);
}
