/*
 * Creates the platform services object once by reflection and caches it in a static field for all
 * later calls. The class name depends only on the "os.name" property: any name containing "mac"
 * selects the OS X class, and every other name selects the Windows class. Any failure to load or
 * instantiate is logged and rethrown as a RuntimeException.
 */
package com.teltevio.clientcore;

public class PlatformFactory
{
    private static final String WIN_DESKTOP_PLATFORM_IMPL = "com.teltevio.platforms.WindowsDesktopPlatform";
    private static final String OSX_DESKTOP_PLATFORM_IMPL = "com.teltevio.platforms.OSXDesktopPlatform";

    private static IPlatformSpecificServices _platform;

    public static IPlatformSpecificServices getPlatformServices()
    {
        if (_platform != null)
        {
            return _platform;
        }
        else {
            try {
                _platform = (IPlatformSpecificServices) Class.forName(getPlatformClassName()).newInstance();
                return _platform;
            }
            catch (Exception e) {
                Logger.error(e);
                throw new RuntimeException(e);
            }
        }
    }

    private static String getPlatformClassName() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("mac")) {
            return OSX_DESKTOP_PLATFORM_IMPL;
        } else {
            return WIN_DESKTOP_PLATFORM_IMPL;
        }
    }
}
