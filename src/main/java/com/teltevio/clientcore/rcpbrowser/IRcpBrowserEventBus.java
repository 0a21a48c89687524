/*
 * Narrows the base event bus with a post method that accepts only IRcpBrowserEvent.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.IEventBus;

public interface IRcpBrowserEventBus extends IEventBus {
	void post(IRcpBrowserEvent event);
}
