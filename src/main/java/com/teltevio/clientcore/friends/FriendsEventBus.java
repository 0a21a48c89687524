/*
 * Narrows the inherited bus so that only friends-module events can be posted through this method.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.clientcore.BaseEventBus;

public class FriendsEventBus extends BaseEventBus implements IFriendsEventBus  {
    @Override
    public void post(IFriendsEvent event) {
        super.post(event);
    }
}
