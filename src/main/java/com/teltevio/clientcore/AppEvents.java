/*
 * Groups the event types posted on the app event bus. Most carry no data and are told apart by
 * class alone. The progress, opened and feature-toggle events carry fields, which are public and
 * read directly by handlers.
 */
package com.teltevio.clientcore;

public class AppEvents {

    public static class AppStopEvent implements IAppEvent { }
    public static class AppPauseEvent implements IAppEvent { }
    public static class AppResumeEvent implements IAppEvent { }
    public static class OnBeforeApplicationQuitEvent implements IAppEvent { }

    public static class CollectionAboutToCloseEvent implements IAppEvent { }
    public static class CollectionOpeningEvent implements IAppEvent { }
    public static class CollectionOpeningProgressEvent implements IAppEvent {
        /**
         * Not final, unlike the fields of the other events, so it can be changed after posting.
         */
        public String _userMessage;

        public CollectionOpeningProgressEvent(String userMessage) {
            _userMessage = userMessage;
        }
    }

    /**
     * All fields are final, so the outcome is fixed when the event is built.
     */
    public static class CollectionOpenedEvent implements IAppEvent {
        public final String _collectionDir;
        public final boolean _newCollection;
        public final boolean _success;
        public final CollectionManager.CollectionErrorCodes _errorCode;
        public final String _errorMessage;

        /**
         * Package-private, so only code in this package can create the event.
         */
        CollectionOpenedEvent(String collectionDir, boolean newCollection, boolean success, CollectionManager.CollectionErrorCodes error, String errorMessage) {
            _collectionDir = collectionDir;
            _newCollection = newCollection;
            _success = success;
            _errorCode = error;
            _errorMessage = errorMessage;
        }
    }

    public static class CollectionClosedEvent implements IAppEvent { }

    public static class MultiCollectionFeatureToggledEvent implements IAppEvent {
        public final boolean _enabled;
        /**
         * Records the enabled flag passed in, unchanged.
         */
        public MultiCollectionFeatureToggledEvent(boolean enabled) { _enabled = enabled; }
    }

    public static class AppRegisteredEvent implements IAppEvent { }

    public static class ApplicationReadyEvent implements IAppEvent { }
}
