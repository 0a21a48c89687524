/*
 * Contract for a sync service that can be started, stopped, reactivated and queried, and whose
 * lifecycle handlers are marked with @Subscribe so a Guava EventBus can deliver app pause, stop,
 * resume and quit events to it.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.AppEvents;
import com.google.common.eventbus.Subscribe;

public interface ISyncService {

    void waitForSyncTermination(boolean cancelPending, boolean pause);

    void reactivateService();

    //
    // Event handlers
    //
    @Subscribe
    void onAppPause(AppEvents.AppPauseEvent appPauseEvent);

    @Subscribe
    void onAppStop(AppEvents.AppStopEvent appStopEvent);

    @Subscribe
    void onAppResume(AppEvents.AppResumeEvent appResumeEvent);

    @Subscribe
    void onBeforeApplicationQuit(AppEvents.OnBeforeApplicationQuitEvent applicationQuitEvent);

    //
    // Public start / stop
    //
    void startSynch();

    void stopSynch();

    boolean isRunning();
    boolean isCancelling();
    void resetLocalSyncMetaData() throws Exception;
}
