/*
 * Event bus that can also post application events to its registered listeners.
 */
package com.teltevio.clientcore;

public interface IAppEventBus extends IEventBus
{
    void post(IAppEvent event);
}
