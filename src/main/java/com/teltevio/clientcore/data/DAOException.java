/*
 * A checked exception for data-access failures, built from a message or from a wrapped cause.
 */
package com.teltevio.clientcore.data;

public class DAOException extends Exception {

    public DAOException(String message) {
        super(message);
    }

    public DAOException(Throwable cause) {
        super(cause);
    }
}
