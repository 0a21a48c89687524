package com.teltevio.clientcore.indexer;

public class IndexationException extends Exception {

    /**
     * Creates a new instance of <code>IndexationException</code> without
     * detail message.
     */
    public IndexationException() {
    }

    /**
     * Constructs an instance of <code>IndexationException</code> with the
     * specified detail message.
     *
     * @param msg the detail message.
     */
    public IndexationException(String msg) {
        super(msg);
    }

    public IndexationException(final Throwable cause) {
        super(cause);
    }

    public IndexationException(final String msg, final Throwable cause) {
        super(msg, cause);
    }
}
