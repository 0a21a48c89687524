/*
 * Adds and removes any object as a listener of the bus.
 */
package com.teltevio.clientcore;

public interface IEventBus
{
    void register(Object listeningObj);
    void unregister(Object listeningObj);
}
