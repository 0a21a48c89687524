/*
 * Wraps a cause as a checked exception and copies its message; a null cause gives a null message.
 */
package com.teltevio.commons.utils;

public class AsyncException extends Exception {

    public AsyncException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
