/*
 * Holds a task's current running state, starting IDLE, and the result of its last run, read and
 * written through plain accessors.
 */
package com.teltevio.clientcore.utils;

/** state of a task */
public class TaskState {
    public enum RunningState {
        IDLE,
        IN_PROGRESS,
        PAUSED
    }

    public enum TaskResult {
        SUCCESS,
        ERROR,
        INTERRUPTED
    }

    private RunningState _runningState = RunningState.IDLE;
    /**
     * Stays null until a result is first set, so callers must handle null before any run has
     * finished.
     */
    private TaskResult _lastResult;

    public RunningState getRunningState() {
        return _runningState;
    }

    public void setRunningState(RunningState runningState) {
        _runningState = runningState;
    }

    public TaskResult getLastResult() {
        return _lastResult;
    }

    public void setLastResult(TaskResult lastResult) {
        this._lastResult = lastResult;
    }
}
