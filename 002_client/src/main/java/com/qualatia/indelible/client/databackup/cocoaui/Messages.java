/*
 * Looks up localized UI strings in one resource bundle loaded when the class initializes. A
 * missing key comes back wrapped in exclamation marks, such as "!Foo.bar!", instead of throwing.
 */
package com.qualatia.indelible.client.databackup.cocoaui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages
{
    private static final String BUNDLE_NAME = "com.qualatia.indelible.client.databackup.localizable"; //$NON-NLS-1$

    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle
            .getBundle(BUNDLE_NAME);

    private Messages()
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
            return '!' + key + '!';
        }
    }
}
