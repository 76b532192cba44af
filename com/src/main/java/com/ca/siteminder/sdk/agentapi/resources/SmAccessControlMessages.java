/*
 * Supplies the English text of the access control errors as a ListResourceBundle keyed by message
 * id. getName returns the class's fully qualified name, which can be passed to
 * ResourceBundle.getBundle as the base name. getString with one of the keys below then returns its
 * text.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the access control calls (isProtected, login, validate, authorize, audit, logout, verifyCredentials).
 */
public class SmAccessControlMessages extends ListResourceBundle
{
    /**
     * Built from the class object rather than a literal, so the base name stays correct if the
     * class is renamed or moved.
     */
    public static String getName()
    {
        return SmAccessControlMessages.class.getName();
    }

    /**
     * ListResourceBundle reads this table on first lookup and caches it. Keys must be unique
     * within the table, and asking getString for a key not listed here throws
     * MissingResourceException.
     */
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "M_UNINITIALIZED_ACCESSCONTROL", "The access control interface is not initialized." },
            { "M_UNINITIALIZED_CONNECTION", "The connection to the Policy Server is not initialized or is closed." },
            { "M_FAILED_REQUEST", "The request to the Policy Server failed." },
            { "M_INVALID_AGENT_NAME", "The agent name is missing or invalid." },
            { "M_INVALID_ATTRIBUTE_VALUE", "The Policy Server returned an attribute with an invalid value." },
            { "M_INVALID_LIST_ATTRIBUTES", "The attribute list is missing or invalid." },
            { "M_INVALID_REALM", "The realm definition is missing or invalid." },
            { "M_INVALID_RESOURCE_CONTEXT", "The resource context is missing or invalid." },
            { "M_INVALID_RESPONSE", "The Policy Server returned no response or an invalid one." },
            { "M_INVALID_SESSION", "The session definition is missing or invalid." },
            { "M_INVALID_USER_AGENT", "The user agent definition is missing or invalid." },
            { "M_INVALID_USER_CREDS", "The user credentials are missing or invalid." },
            { "M_UNRECOGNIZED_RESPONSE", "The Policy Server returned a response of an unrecognized type." },
        };
    }
}
