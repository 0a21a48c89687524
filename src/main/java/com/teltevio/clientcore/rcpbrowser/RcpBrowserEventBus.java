/*
 * Implements the browser bus by handing each event to BaseEventBus.
 */
package com.teltevio.clientcore.rcpbrowser;

import com.teltevio.clientcore.BaseEventBus;

public class RcpBrowserEventBus extends BaseEventBus implements
		IRcpBrowserEventBus {

	@Override
	public void post(IRcpBrowserEvent event) {
		// Because IRcpBrowserEvent extends IEvent, this call goes to the inherited post.
		super.post(event);
	}
}
