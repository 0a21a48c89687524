package com.teltevio.clientcore.friends;

import com.teltevio.clientcore.IEvent;

/**
 * Events linked to the friends module.
 */
public interface IFriendsEvent extends IEvent {

}
