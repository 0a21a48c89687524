/*
 * Event bus base class that delivers posted events to registered listeners on the UI thread, using
 * Guava's AsyncEventBus with a custom executor. Subclasses call post. Listeners register and
 * unregister through a set that screens out duplicates. Exceptions thrown by subscribers reach
 * EventBusExceptionHandler, which logs them.
 */
package com.teltevio.clientcore;

import com.google.common.eventbus.AsyncEventBus;
import com.google.common.eventbus.SubscriberExceptionContext;
import com.google.common.eventbus.SubscriberExceptionHandler;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.LoggerFactory;

public abstract class BaseEventBus implements IEventBus {

    private final AsyncEventBus _uiThreadEventBus = new AsyncEventBus(new EventQueueExecutor(), new EventBusExceptionHandler());
    private Set<Object> _registeredListeners = new HashSet<Object>();
    private org.slf4j.Logger _logger;

    public BaseEventBus() {
        _logger = LoggerFactory.getLogger(BaseEventBus.class.getName());
    }

    /**
     * When post is called on the UI thread, the command runs inline and subscribers finish before
     * post returns. From any other thread it is handed to the platform's runOnUIThread.
     */
    private class EventQueueExecutor implements Executor {
        // Always run event on the UI thread.
        @Override
        public void execute(Runnable command) {
            if (AppConfig.isUIThread()) {
                command.run();
            } else {
                AppConfig.get().platform().runOnUIThread(command);
            }
        }
    }

    protected void post(IEvent event) {
        _logger.debug("Posting Event:" + event.getClass().getName());
        _uiThreadEventBus.post(event);
    }

    @Override
    public void register(Object listener) {
        // The set compares listeners with equals and hashCode, so a second equal listener is
        // logged and not passed to Guava again.
        if (!_registeredListeners.contains(listener)) {
            _registeredListeners.add(listener);
            _uiThreadEventBus.register(listener);
        } else {
            _logger.info(listener.getClass().getName() + " tried to register for events twice.");
        }
    }

    @Override
    public void unregister(Object listener) {
        // Only known listeners reach Guava, because Guava's unregister throws
        // IllegalArgumentException for a listener it does not hold.
        if (_registeredListeners.contains(listener)) {
            _registeredListeners.remove(listener);
            _uiThreadEventBus.unregister(listener);
        }
    }

    public static class EventBusExceptionHandler implements SubscriberExceptionHandler {
        @Override
        public void handleException(Throwable exception, SubscriberExceptionContext context) {
            Logger.error(exception);
        }
    }
}
