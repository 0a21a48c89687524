/*
 * Declares the operations on a collection: creating or opening one, reporting where the current
 * one lives, and moving, backing up or restoring it. The move, backup and restore methods return
 * nothing and instead take a MonitorableTask progress listener, completion callback and error
 * callback, so callers learn progress and the outcome only through those three callbacks.
 */
package com.teltevio.clientcore;

import com.teltevio.commons.utils.MonitorableTask;

import java.io.File;

public interface ICollectionManager
{
    boolean createNewCollection(String name, File parentDir);
    void updateLastOpenedCollection();
    String getLastCollectionOpeningProgressMessage();
    void openExistingCollection(String dir);
    void openCollectionAtLaunch();
    CollectionDirs getCurrentCollectionDirs();
    boolean isCollectionOpen();
    String getCurrentCollectionDir();

    void moveCollection(File newCollectionDirectory,
                        MonitorableTask.IProgressListener progressListener,
                        MonitorableTask.ICompletedCallback completedCallback,
                        MonitorableTask.IErrorCallback errorCallback);
    void backupCollection(File destFile,
                          MonitorableTask.IProgressListener progressListener,
                          MonitorableTask.ICompletedCallback completedCallback,
                          MonitorableTask.IErrorCallback errorCallback);
    /**
     * The restore target is a directory path given as a String, while the move and backup targets
     * are File objects.
     */
    void restoreBackup(File backupFile, String restoreTargetDir,
                       MonitorableTask.IProgressListener progressListener,
                       MonitorableTask.ICompletedCallback completedCallback,
                       MonitorableTask.IErrorCallback errorCallback);

}
