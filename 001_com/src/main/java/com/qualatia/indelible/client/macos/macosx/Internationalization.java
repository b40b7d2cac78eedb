package com.qualatia.indelible.client.macos.macosx;

import com.qualatia.util.logging.ErrorLogMessage;
import com.qualatia.util.logging.LogMessageResources;

import gnu.gettext.GettextResource;

import java.util.Enumeration;
import java.util.ResourceBundle;
import java.util.Vector;

import org.apache.log4j.Logger;

public class Internationalization {
    private static ResourceBundle myResources;

    static {
        try {
            // If the bundle cannot be loaded, the catch below installs an empty bundle, so
            // myResources is never null after class initialization.
            myResources = ResourceBundle.getBundle("com.qualatia.indelible.client.macos.macosx.localizable");
            // Only a successfully loaded bundle is registered with the log message resources; the
            // empty fallback never is.
            LogMessageResources.addResourceBundle(myResources);
        } catch (Exception notFound) {
            Logger.getLogger(Internationalization.class).error(new ErrorLogMessage("Caught exception"), notFound);
            // Create a resource bundle as a strawman to take the place of the unavailable original (aka fall-through soln)
            myResources = new ResourceBundle() {
                Vector<String> emptyList = new Vector<String>();

                @Override
                protected Object handleGetObject(String paramString) {
                    return null;
                }

                // convoluted way to return empty enumeration
                @Override
                public Enumeration<String> getKeys() {
                    return emptyList.elements();
                }
            };
        }
    }

    public Internationalization() {
        super();
    }

    /**
     * Macro for getting a localized string
     * @param  incomingString  string constant in message
     * @return String          foreign language version when available, incomingString otherwise.
     */
    public static String __(String incomingString)
    {
        // Returns incomingString unchanged when there is no translation, which is always the case
        // with the empty fallback bundle.
        return GettextResource.gettext(myResources, incomingString);
    }
}
