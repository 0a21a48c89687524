/*
 * Holds the process-wide application settings as one shared instance that init() builds. Building
 * it loads the saved values through the platform services, settles the UI language and sets the
 * JVM default locale before loading the "config" resource bundle. Most static accessors read
 * _instance or _localizedConfigValues, so init() must run before them or they throw
 * NullPointerException. Callers change the shared AppConfigValues object directly, and those
 * changes are saved only when commitConfigValues is called.
 */
package com.teltevio.clientcore;

import com.teltevio.commons.utils.Version;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class AppConfig {
    public static final Version LATEST_CODE_VERSION = new Version("2.2.1");

    /**
     * Separator used to join the collection path built in getDefaultCollectionLocation.
     */
    public static final String FILE_SEP = System.getProperty("file.separator");

    /**
     * Static, and set only by the constructor, so the URL getters depend on init() having run.
     */
    private static ResourceBundle _localizedConfigValues;

    private IPlatformSpecificServices _platformServices;
    private AppConfigValues _configValues;
    private static AppConfig _instance;

    private AppConfig() {
        _platformServices = PlatformFactory.getPlatformServices();
        _configValues = _platformServices.loadAppConfigValues();

        Locale defaultLocale = Locale.getDefault();
        String appLanguage = _configValues.appLanguage;
        // With no stored language, the JVM locale's language is used when it is "en" or "fr", and
        // anything else falls back to "en". For example, de_DE gives "en". The choice is saved at
        // once, so later launches reuse it.
        if (appLanguage == null) {
            appLanguage = defaultLocale.getLanguage();
            if (!appLanguage.equals("en") && !appLanguage.equals("fr")) {
                appLanguage = "en";
            }
            _configValues.appLanguage = appLanguage;
            _platformServices.saveAppConfigValues(_configValues);
        }
        // Keeps the country and swaps the language, so de_DE becomes en_DE. This must come before
        // getBundle, which picks the "config" bundle for the default locale.
        Locale.setDefault(new Locale(appLanguage, defaultLocale.getCountry()));
        _localizedConfigValues = ResourceBundle.getBundle("config");
    }

    public static AppConfig init() {
        // The first call constructs the instance and later calls return the same one. get() never
        // constructs, and it returns null before init().
        if (_instance == null) {
            _instance = new AppConfig();
        }
        return _instance;
    }

    public static AppConfig get() {
        return _instance;
    }

    public static String getDefaultCollectionLocation() {
        String language = Locale.getDefault().getLanguage();
        String collectionDirName = getDefaultCollectionName(language);
        // With language "fr" this yields the private storage directory, the separator and "Mes
        // recettes". Any other language gives "My recipes".
        return _instance._platformServices.getAppPrivateStorageDirectory() + FILE_SEP + collectionDirName;
    }


    public static boolean isUIThread() {
        return _instance.platform().isUIThread();
    }

    public IPlatformSpecificServices platform() { return _platformServices; }

    public static AppConfigValues getConfigValues() {
        return _instance._configValues;
    }


    public static String getLogDir() {
        return PlatformFactory.getPlatformServices().getAppPrivateStorageDirectory().getAbsolutePath();
    }

    public static File getCacheDir() {
        return new File(get().platform().getCacheDir());
    }

    public static File getCDRTempDir() {
        // The name is appended straight after the user temp dir value. The directory is created
        // only when absent, and mkdir makes only this last level.
        String tempDirPath = _instance._platformServices.getUserTempDir() + "cdr-temp";
        File dir = new File(tempDirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
        return dir;
    }

    // should be called to persist changes made to the config values
    public static void commitConfigValues() {
        _instance._platformServices.saveAppConfigValues(AppConfig.getConfigValues());
    }

    public static String getAppName() {
        return ClientCoreRes.text("global.soft_name");
    }
    public static String getAppName(String language) {
        // Any language other than "fr" gets the English name, and a null language throws
        // NullPointerException.
        if (language.equals("fr")) {
            return "Le collectionneur de recettes";
        }
        return "Simple Recipe Collector";
    }
    public static String getDefaultCollectionName(String language) {
        if (language.equals("fr")) {
            return "Mes recettes";
        }
        return "My recipes";
    }

    /**
     * Like the getters below, this reads the bundle loaded for the locale set at construction. A
     * missing key throws MissingResourceException.
     */
    public static String getTermsSynchURL() {
        return _localizedConfigValues.getString("config.TERMS_SYNCH_URL");
    }
    public static String getBuyPageURL() {
        return _localizedConfigValues.getString("config.BUY_PAGE_URL");
    }
    public static String getSupportEmail() {
        return _localizedConfigValues.getString("config.SUPPORT_EMAIL");
    }
    public static String getSupportPageURL() {
        return _localizedConfigValues.getString("config.SUPPORT_PAGE_URL");
    }
    public static String getFaqPageURL() {
        return _localizedConfigValues.getString("config.FAQ_PAGE_URL");
    }
    public static String getUpdateURL() {
        return _localizedConfigValues.getString("config.UPDATE_URL");
    }
    public static String getActivationURL() {
        return _localizedConfigValues.getString("config.ACTIVATION_URL");
    }
    public static String getWebAppServerURL() {
        return _localizedConfigValues.getString("config.WEBAPP_SERVER_URL");
    }
    public static String getChangeHistoryURL() {
        return _localizedConfigValues.getString("config.CHANGE_HISTORY_URL");
    }
}
