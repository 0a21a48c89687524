/*
 * Desktop platform services for the client core. Storage, document, temp and cache paths are
 * mapped onto the user's home directory. UI-thread checks and posts go to JavaFX. App settings are
 * loaded and saved as JSON in config.json. The directory getters create their folder on every
 * call, so callers can write at once. The cache directory and config file both resolve through
 * getAppPrivateStorageDirectory, so a subclass that overrides it moves them as well.
 */
package com.teltevio.platforms;

import com.teltevio.clientcore.AppConfigValues;
import com.teltevio.clientcore.IPlatformSpecificServices;
import com.teltevio.clientcore.Logger;
import com.teltevio.commons.utils.JSon;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;

public class WindowsDesktopPlatform extends IPlatformSpecificServices
{
    protected static final String APP_DIR_NAME = "SimpleRecipeCollector";

    @Override
    public String getOSCode() { return "win"; }

    @Override
    public String getUserTempDir() {
        String dir = System.getProperty("java.io.tmpdir");
        // Ensures a trailing separator so callers can append a file name directly, since
        // java.io.tmpdir may or may not end with one.
        return dir.endsWith(File.separator) ? dir : dir + File.separator;
    }

    @Override
    public File getUserDocumentDir() { return new File(System.getProperty("user.home"), "Documents"); }

    @Override
    public String getCacheDir() {
        File dir = new File(getAppPrivateStorageDirectory(), "cache");
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    @Override
    public boolean isMobile() { return false; }

    @Override
    public File getAppPrivateStorageDirectory() {
        File dir = new File(System.getProperty("user.home"), APP_DIR_NAME);
        dir.mkdirs();
        return dir;
    }

    @Override
    public boolean isUIThread() { return Platform.isFxApplicationThread(); }

    /**
     * runLater queues r for the JavaFX thread and returns at once, even when called on that
     * thread.
     */
    @Override
    public void runOnUIThread(Runnable r) { Platform.runLater(r); }

    @Override
    public String getDeviceHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (IOException e) {
            // Falls back to a fixed name when the local host cannot be resolved;
            // UnknownHostException is an IOException.
            return "localhost";
        }
    }

    private File getConfigFile() { return new File(getAppPrivateStorageDirectory(), "config.json"); }

    @Override
    public AppConfigValues loadAppConfigValues() {
        File file = getConfigFile();
        // A config file that cannot be read or parsed is logged and then treated like a missing
        // one.
        if (file.exists()) {
            try {
                return JSon.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), AppConfigValues.class);
            } catch (Exception e) {
                Logger.error(e);
            }
        }
        // Fresh defaults stamp the first launch with the current time. They are not written here,
        // so the stamp lasts only once saveAppConfigValues runs.
        AppConfigValues values = new AppConfigValues();
        values.firstLaunchDate = System.currentTimeMillis();
        return values;
    }

    @Override
    public void saveAppConfigValues(AppConfigValues acv) {
        try {
            // Write errors are logged and not rethrown, so the caller gets no signal of failure.
            FileUtils.writeStringToFile(getConfigFile(), JSon.toJson(acv), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    public void launchExternalBrowser(String url) throws IOException, URISyntaxException {
        // A malformed url raises URISyntaxException before the browser call; Desktop.getDesktop
        // throws where desktop browsing is unsupported.
        Desktop.getDesktop().browse(new URI(url));
    }
}
