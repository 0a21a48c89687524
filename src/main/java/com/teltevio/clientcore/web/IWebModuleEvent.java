/*
 * Marker type for events published on the web module's event bus, extending the general
 * application event type.
 */
package com.teltevio.clientcore.web;

import com.teltevio.clientcore.IAppEvent;

public interface IWebModuleEvent extends IAppEvent {
}
