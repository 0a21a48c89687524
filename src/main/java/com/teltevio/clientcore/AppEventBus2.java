/*
 * Event bus that passes app events unchanged to BaseEventBus's post.
 */
package com.teltevio.clientcore;

public class AppEventBus2 extends BaseEventBus implements IAppEventBus {
    public AppEventBus2() {
        super();
    }

    @Override
    public void post(IAppEvent event) {
        super.post(event);
    }
}
