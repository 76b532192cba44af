/*
 * Supplies English text for errors in configuring and using a Policy Server connection, as a
 * ListResourceBundle keyed by message id; getName gives the base name for
 * ResourceBundle.getBundle.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the connection to a Policy Server.
 */
public class SmConnectionMessages extends ListResourceBundle
{
    public static String getName()
    {
        return SmConnectionMessages.class.getName();
    }

    /**
     * The texts state the limits: both connection counts and the number to create must be above 0,
     * while the timeout only must not be negative, so a timeout of 0 is allowed.
     */
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "M_INVALID_CONFIG_INFO", "The connection configuration is missing." },
            { "M_INVALID_HOST_NAME", "The host name is missing." },
            { "M_INVALID_SHARED_SECRET", "The shared secret is missing." },
            { "M_INVALID_MAXIMAL_CONNECTION_COUNT", "The maximum number of connections must be greater than 0." },
            { "M_INVALID_DEFAULT_CONNECTION_COUNT", "The default number of connections must be greater than 0." },
            { "M_INVALID_TIMEOUT", "The timeout must not be negative." },
            { "M_INVALID_CONNECTION_NUMBER", "The number of connections to create must be greater than 0." },
            { "M_INVALID_ATTRIBUTE_VALUE", "The Policy Server returned an attribute with an invalid value." },
            { "M_NO_SERVER_AVAILABLE", "No Policy Server could be connected." },
        };
    }
}
