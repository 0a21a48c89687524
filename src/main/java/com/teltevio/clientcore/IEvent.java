package com.teltevio.clientcore;

/**
 * Purpose: see {@link IAppEvent}
 */
public interface IEvent
{
}
