/*
 * Opens auto-commit or transactional sessions and commits or rolls back; DBTransaction extends
 * Closeable, so it fits try-with-resources.
 */
package com.teltevio.clientcore.data;

import java.io.Closeable;

public interface ITransactionManager {
    DBTransaction openAutoCommitSession();
    DBTransaction openTransactionSession();

    void close();

    void rollback() throws Exception;
    void commit() throws Exception;

    interface DBTransaction extends Closeable {
        void commit() throws Exception;
    }
}
