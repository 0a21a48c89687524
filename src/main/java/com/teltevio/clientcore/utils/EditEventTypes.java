/*
 * Enumerates the three kinds of edit event: added, updated and deleted.
 */
package com.teltevio.clientcore.utils;

public enum EditEventTypes {
    ADDED,
    UPDATED,
    DELETED
}
