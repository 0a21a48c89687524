/*
 * Loads the shared UI texts once, when the class is initialised, from a classpath properties file
 * chosen by the default locale's language, and looks strings up by key. The file is read as UTF-8,
 * so accented text does not depend on the platform charset.
 */
package com.teltevio.commons;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CommonsRes {
    private static ResourceBundle _res;

    static {
        // Only the language code is compared: any French locale gets the French file, and every
        // other language falls back to the default file.
        String fileName = Locale.getDefault().getLanguage().equals("fr") ? "commonstext_fr.properties" : "commonstext.properties";
        // If the resource is absent, stream is null, the InputStreamReader constructor throws
        // NullPointerException, and initialising the class fails.
        try (InputStream stream = CommonsRes.class.getClassLoader().getResourceAsStream(fileName)) {
            _res = new PropertyResourceBundle(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static String text(String id) {
        // getString throws MissingResourceException for an unknown key rather than returning null.
        return _res.getString(id);
    }
}
