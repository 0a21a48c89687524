package com.teltevio.clientcore;

/**
 * Callback that is notified when licence registration succeeds.
 */
public interface ILicenceManagerListener
{
    void onRegistrationSuccessful();
}
