/*
 * Base for background jobs that run on their own thread, named after the concrete class. Each
 * instance can start once; a second start throws. cancel() only sets a volatile flag for run to
 * check and never interrupts the thread.
 */
package com.teltevio.commons.utils;

public abstract class MonitorableTask implements Runnable {
    protected volatile boolean _cancel;
    private Thread _thread;

    public interface IProgressListener {
        void onProgress(float progress, String message, MonitorableTask task);
    }

    public interface ICompletedCallback {
        void onCompleted(boolean wasCancelled);
    }

    public interface IErrorCallback {
        void onFail(Exception error);
    }

    public synchronized void start() {
        if (_thread != null)
            throw new IllegalStateException("task already started");
        _thread = new Thread(this, getClass().getSimpleName());
        _thread.start();
    }

    public void cancel() {
        _cancel = true;
    }
}
