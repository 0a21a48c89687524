/*
 * Event bus contract that narrows posting to web module events only.
 */
package com.teltevio.clientcore.web;

import com.teltevio.clientcore.IEventBus;

public interface IWebModuleEventBus extends IEventBus {

    void post(IWebModuleEvent event);
}
