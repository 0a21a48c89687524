/*
 * Bus on which friends-module events, such as search model changes, are posted.
 */
package com.teltevio.clientcore.friends;

import com.teltevio.clientcore.IEventBus;

/**
 * Events dispatcher (publish/subscribe).
 */
public interface IFriendsEventBus extends IEventBus {

    void post(IFriendsEvent event);

}
