/*
 * Implements ISqlSession with the static MyBatis helpers. openSession opens an autocommit or a
 * transaction session and records which one, and isAutoCommit reports that mode. Commit and close
 * act on the current static session, so openSession must run first.
 */
package com.teltevio.clientcore.data.ibatis;

import com.teltevio.clientcore.data.ISqlSession;

public class MyBatisTaskSession implements ISqlSession {
    private boolean _isAutoCommit;

    @Override
    public void openSession(boolean autoCommit) throws Exception {
        _isAutoCommit = autoCommit;
        if (autoCommit)
            MyBatis.openAutocommitSession();
        else
            MyBatis.openTransactionSession();
    }

    @Override
    public void commitSession() throws Exception {
        MyBatis.getSession().commit();
    }

    @Override
    public void closeSession() throws Exception {
        MyBatis.closeSession();
    }

    @Override
    public boolean isAutoCommit() {
        return _isAutoCommit;
    }
}
