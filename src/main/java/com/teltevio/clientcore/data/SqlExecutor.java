/*
 * Runs database tasks one at a time on a single background thread named DbTaskExecutor, so tasks
 * execute in submission order and never overlap. Each run method creates a fresh ISqlSession on
 * the caller's thread, wraps the task and queues it. The worker opens the session in auto-commit
 * or transactional mode, runs the task, commits if transactional, closes, then posts onResult or
 * onError to the UI thread. execTask instead blocks the caller and returns the value or throws.
 * startExecutor must come before any run, since every submit dereferences the static executor.
 */
package com.teltevio.clientcore.data;

import com.teltevio.clientcore.AppComponents;
import com.teltevio.clientcore.AppConfig;
import com.teltevio.clientcore.Logger;
import com.teltevio.commons.utils.AsyncException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SqlExecutor {
    /**
     * Null before startExecutor and after shutdown.
     */
    private static ExecutorService _singleThreadExecutor;

    public static void startExecutor() {
        if (_singleThreadExecutor != null) {
            Logger.info("DbTaskExecutor.startExecutor() has been called more than once.");
            return;
        }

        _singleThreadExecutor = Executors.newSingleThreadExecutor(
                r -> {
                    Thread t = new Thread(r);
                    t.setName("DbTaskExecutor");
                    return t;
                }
        );
    }

    /**
     * shutdown lets already queued tasks finish but refuses new ones; clearing the field lets
     * startExecutor create a new executor later.
     */
    public static void shutdown() {
        if (_singleThreadExecutor != null) {
            _singleThreadExecutor.shutdown();
            _singleThreadExecutor = null;
        }
    }

    public static void run(ISqlTask<?> task) {
        ISqlSession session = AppComponents.createDbTaskSession();
        _singleThreadExecutor.execute(new AsynchRunnableSqlTask<>(task, session));
    }

    /**
     * Wrapped in a SqlTask with no callbacks, so the result is discarded and a failure shows the
     * generic error message.
     */
    public static void run(SqlTaskInterfaces.IAsynchTask<?> task) {
        ISqlSession session = AppComponents.createDbTaskSession();
        _singleThreadExecutor.execute(new AsynchRunnableSqlTask<>(new SqlTask<>(task), session));
    }

    public static <T> void run(SqlTaskInterfaces.IAsynchTask<T> task, SqlTaskInterfaces.IResultCallback<T> resultCallback) {
        ISqlSession session = AppComponents.createDbTaskSession();
        _singleThreadExecutor.execute(new AsynchRunnableSqlTask<>(new SqlTask<>(task, resultCallback), session));
    }

    public static <T> void runTransaction(SqlTaskInterfaces.IAsynchTask<T> task, SqlTaskInterfaces.IResultCallback<T> resultCallback) {
        // A null error callback makes SqlTask fall back to showError.
        runTransaction(task, resultCallback, null);
    }

    public static <T> void runTransaction(SqlTaskInterfaces.IAsynchTask<T> task, SqlTaskInterfaces.IResultCallback<T> resultCallback, SqlTaskInterfaces.IErrorCallback errorCallback) {
        ISqlSession session = AppComponents.createDbTaskSession();
        SqlTask<T> sqlTask = new SqlTask<>(task, resultCallback, errorCallback);
        sqlTask.setTransaction(true);
        _singleThreadExecutor.execute(new AsynchRunnableSqlTask<>(sqlTask, session));
    }

    public static <T> void run(SqlTaskInterfaces.IAsynchTask<T> task, SqlTaskInterfaces.IResultCallback<T> resultCallback, SqlTaskInterfaces.IErrorCallback errorCallback) {
        ISqlSession session = AppComponents.createDbTaskSession();
        SqlTask<T> sqlTask = new SqlTask<>(task, resultCallback, errorCallback);
        _singleThreadExecutor.execute(new AsynchRunnableSqlTask<>(sqlTask, session));
    }

    /**
     * Blocks until the task finishes; Future.get wraps a task failure in ExecutionException, and
     * no callbacks are invoked. Calling this from a task already running on this executor would
     * wait forever on the only worker thread.
     */
    public static <T> T execTask(ISqlTask<T> task) throws Exception {
        ISqlSession session = AppComponents.createDbTaskSession();
        SynchCallableDbTask<T> callable = new SynchCallableDbTask<>(task, session);
        Future<T> future = _singleThreadExecutor.submit(callable);

        return future.get();
    }

    private static class AsynchRunnableSqlTask<T> implements Runnable {
        private ISqlTask<T> _task;
        private ISqlSession _taskSession;

        public AsynchRunnableSqlTask(ISqlTask<T> task, ISqlSession taskSession) {
            _task = task;
            _taskSession = taskSession;
        }

        @Override
        public void run() {
            Exception ex = null;
            T result = null;

            try {
                // Transactional tasks open with auto-commit off; if runAsync throws, commitSession
                // is skipped and the session is only closed.
                boolean autoCommit = !_task.isTransaction();
                _taskSession.openSession(autoCommit);

                result = _task.runAsync();

                if(!autoCommit)
                    _taskSession.commitSession();
            } catch (Exception e) {
                ex = e;
            }
            finally {
                try {
                    _taskSession.closeSession();
                } catch (Exception e) {
                    // Keeps the first failure: if runAsync throws X and closeSession then throws
                    // Y, onError receives X.
                    if(ex == null)
                        ex = e;
                }
            }

            // callbacks are delivered on the UI thread
            if(ex != null) {
                // Copied into an effectively final local because ex is reassigned, and a lambda
                // cannot capture it.
                Exception reportException = ex;
                AppConfig.get().platform().runOnUIThread(() -> _task.onError(new AsyncException(reportException)));
            }
            else {
                // Null when runAsync returned null; onResult is called all the same.
                T reportResult = result;
                AppConfig.get().platform().runOnUIThread(() -> _task.onResult(reportResult));
            }
        }
    }

    private static class SynchCallableDbTask<T> implements Callable<T> {
        private ISqlTask<T> _task;
        private ISqlSession _taskSession;

        public SynchCallableDbTask(ISqlTask<T> task, ISqlSession taskSession) {
            _task = task;
            _taskSession = taskSession;
        }

        @Override
        public T call() throws Exception {
            T result = null;
            try {
                boolean autoCommit = !_task.isTransaction();
                _taskSession.openSession(autoCommit);

                result = _task.runAsync();

                if(!autoCommit)
                    _taskSession.commitSession();
            }
            finally {
                try {
                    _taskSession.closeSession();
                } catch (Exception e) {
                    // A close failure is only logged, so call still returns the result; exceptions
                    // from runAsync or commitSession propagate.
                    Logger.error(e);
                }
            }

            return result;
        }
    }
}
