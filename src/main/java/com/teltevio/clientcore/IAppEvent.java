package com.teltevio.clientcore;

/**
 * Event type posted on the application event bus.<br/>
 * See also {@link IAppEventBus} and {@link IEventBus}
 */
public interface IAppEvent extends IEvent
{
}
