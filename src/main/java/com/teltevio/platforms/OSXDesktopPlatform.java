/*
 * macOS platform: it inherits all desktop behaviour and changes only the OS code and the storage
 * folder.
 */
package com.teltevio.platforms;

import java.io.File;

public class OSXDesktopPlatform extends WindowsDesktopPlatform
{
    @Override
    public String getOSCode() { return "osx"; }

    @Override
    public File getAppPrivateStorageDirectory() {
        File dir = new File(System.getProperty("user.home"), "Library/Application Support/" + APP_DIR_NAME);
        dir.mkdirs();
        return dir;
    }
}
