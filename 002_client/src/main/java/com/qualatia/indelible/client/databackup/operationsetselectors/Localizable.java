/*
 * Looks up localized strings for these selectors in a resource bundle that is loaded once, when
 * the class is initialized. A key missing from the bundle returns the key wrapped in exclamation
 * marks instead of throwing.
 */
package com.qualatia.indelible.client.databackup.operationsetselectors;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Localizable
{
    private static final String BUNDLE_NAME = "com.qualatia.indelible.client.databackup.operationsetselectors.localizable";
    
    /**
     * If the bundle itself cannot be found, getBundle throws during class initialization, so every
     * later use of this class fails.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);
    
    /**
     * A private constructor prevents instances; the class is used only through getString.
     */
    private Localizable()
    {
    }
    
    public static String getString(String key)
    {
        try
        {
            return RESOURCE_BUNDLE.getString(key);
        }
        catch (MissingResourceException e)
        {
            // A missing key such as "Foo.label" comes back as "!Foo.label!".
            return '!' + key + '!';
        }
    }
}
