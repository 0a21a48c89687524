/*
 * Adds no members and serves only as the event type that IRcpBrowserEventBus.post accepts.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.IEvent;

public interface IRcpBrowserEvent extends IEvent {

}
