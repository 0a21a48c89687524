/*
 * Loads the client core's UI text from a properties bundle once, when the class is first used, and
 * looks up strings by key, including singular and plural forms.
 */
package com.teltevio.clientcore;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ClientCoreRes {
    private static ResourceBundle _res;

    // Loads the UTF-8 text resources for the default language.
    static {
        // Only a default language of "fr" selects the French file. Every other language falls back
        // to the base file.
        String fileName = Locale.getDefault().getLanguage().equals("fr") ? "clientcoretext_fr.properties" : "clientcoretext.properties";
        InputStream stream = ClientCoreRes.class.getClassLoader().getResourceAsStream(fileName);
        try {

            // The reader makes the properties text decode as UTF-8. A missing resource gives a
            // null stream, and the reader then throws inside the try, so the exception is only
            // logged and _res stays null.
            try (InputStreamReader isr = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                _res = new PropertyResourceBundle(isr);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    public static String text(String id) {
        // Throws NullPointerException if loading failed, and MissingResourceException if the key
        // is absent.
        return  _res.getString(id);
    }

    /**
     * Adds a suffix to the key by count, e.g. "recipe" with 1 reads "recipe.1" and with 3 reads
     * "recipe.2". Zero or a negative amount returns null without any lookup.
     */
    public static String plural(String id, int amount) {
        if (amount == 1) {
            return text(id + ".1");
        } else if (amount > 1) {
            return text(id + ".2");
        }
        return null;
    }

}
