/*
 * Event bus for web module events that hands each posted event straight to the base bus
 * implementation.
 */
package com.teltevio.clientcore.web;

import com.teltevio.clientcore.BaseEventBus;

public class WebModuleEventBus extends BaseEventBus implements IWebModuleEventBus {

    @Override
    public void post(IWebModuleEvent event) {
        super.post(event);
    }
}
