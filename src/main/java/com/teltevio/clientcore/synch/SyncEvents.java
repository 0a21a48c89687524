/*
 * Defines the app events raised around a sync run and the error codes a run can end with. Progress
 * events carry a message and a percentage. The completion event carries an optional error plus a
 * silent-mode flag.
 */
package com.teltevio.clientcore.synch;

import com.teltevio.clientcore.IAppEvent;

public class SyncEvents {
  
  public enum SynchError {
    AUTHENTICATION_FAILED,
    SYNCH_ALREADY_IN_PROGRESS_ON_SERVER,
    SYNCH_GENERIC_ERROR,
    UNCONFIRMED_FIRST_COLLECTION_SYNCH,
    SYNCH_CANCELLED,
    SYNCH_CREDENTIALS_REQUESTED,
    NEED_ACCOUNT_SWITCH_CONFIRMATION
  }

  public static class SyncStartingEvent implements IAppEvent {
  }
  
  public static class CalendarSynchedFromServerEvent implements IAppEvent {
  }
  
  public static class JsonItemsSynchedFromServerEvent implements IAppEvent {
  }
  
  public static class GroceryListItemsSynchedFromServerEvent implements IAppEvent {
  }
  
  public static class SyncProgressEvent implements IAppEvent {
    private String _message;
    private int _percent;
    
    /**
     * Stores message and percent exactly as given; percent is not checked against any range here.
     */
    public SyncProgressEvent(String message, int percent) {
      _message = message;
      _percent = percent;
    }
    
    public String getMessage() {
      return _message;
    }
    
    public int getPercent() {
      return _percent;
    }
  }
  
  public static class SyncCompletedEvent implements IAppEvent {
    /**
     * Stays null with the single-argument constructor, so getError returns null unless the
     * two-argument constructor supplied an error.
     */
    private SynchError _error = null;
    private final boolean _silentMode;
    
    public SyncCompletedEvent(boolean silentMode) {
      _silentMode = silentMode;
    }
    
    public SyncCompletedEvent(boolean silentMode, SynchError error) {
      _error = error;
      _silentMode = silentMode;
    }
    
    public SynchError getError() {
      return _error;
    }

    public boolean isSilentMode() {
      return _silentMode;
    }
  }

}
