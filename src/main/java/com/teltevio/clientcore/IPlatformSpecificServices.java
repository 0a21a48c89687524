package com.teltevio.clientcore;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

public abstract class IPlatformSpecificServices
{
    public abstract String getOSCode();
    public abstract String getUserTempDir();
    public abstract File getUserDocumentDir();
    public abstract String getCacheDir();
    public abstract boolean isMobile();

    // if Application needs to store data on the device itself, without it being transferable to another computer,
    // this is the directory to use
    // Usually it is part of the user directory
    public abstract File getAppPrivateStorageDirectory();

    public abstract boolean isUIThread();
    public abstract void runOnUIThread(Runnable r);

    public abstract String getDeviceHostName();

    public abstract AppConfigValues loadAppConfigValues();
    public abstract void saveAppConfigValues(AppConfigValues acv);

    public abstract void launchExternalBrowser(String url) throws IOException, URISyntaxException;
}
