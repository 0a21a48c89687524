/*
 * Session lifecycle driven by SqlExecutor: open with an auto-commit choice, commit only when not
 * auto-committing, then close.
 */
package com.teltevio.clientcore.data;

public interface ISqlSession {
    void openSession(boolean autoCommit) throws Exception;
    void commitSession() throws Exception;
    void closeSession() throws Exception;

    boolean isAutoCommit();
}
