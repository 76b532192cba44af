/*
 * Supplies the English texts of the apiutil exception messages as a ListResourceBundle, looked up
 * by keys such as M_TIMEOUT.
 */
package com.talbevel.sdk.apiutil;

import java.util.ListResourceBundle;

/**
 * Messages of the apiutil exceptions.
 */
public class SmApiMessages extends ListResourceBundle
{
    /**
     * Returns the fully qualified class name, the form ResourceBundle.getBundle takes as a
     * bundle's base name.
     */
    public static String getName()
    {
        return SmApiMessages.class.getName();
    }

    protected Object[][] getContents()
    {
        return new Object[][] {
            { "M_NO_CONNECTION", "The agent connection to the Policy Server is not initialised." },
            { "M_TIMEOUT", "The Policy Server did not answer in time." },
            { "M_FAILED_REQUEST", "The Policy Server request failed." },
            { "M_INVALID_RESPONSE", "The Policy Server sent a reply that cannot be read." },
        };
    }
}
