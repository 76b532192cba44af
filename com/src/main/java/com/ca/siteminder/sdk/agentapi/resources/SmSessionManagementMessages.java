/*
 * Holds the English texts for the errors of the session variable and advanced authentication
 * calls, as a ListResourceBundle keyed by message id and loaded through the base name that getName
 * returns.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the session variable and advanced authentication calls.
 */
public class SmSessionManagementMessages extends ListResourceBundle
{
    public static String getName()
    {
        return SmSessionManagementMessages.class.getName();
    }

    /**
     * M_INVALID_ATTRIBUTE_VALUE here describes an attribute with a missing or invalid value, while
     * the same key in SmAccessControlMessages blames a value returned by the Policy Server. The
     * bundles are separate, so each text applies only to its own calls.
     */
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "M_UNINITIALIZED_SESSION", "The session management interface is not initialized." },
            { "M_UNINITIALIZED_CONNECTION", "The connection to the Policy Server is not initialized or is closed." },
            { "M_FAILED_REQUEST", "The request to the Policy Server failed." },
            { "M_INVALID_AGENT_NAME", "The agent name is missing or invalid." },
            { "M_INVALID_ATTRIBUTE_VALUE", "An attribute has a missing or invalid value." },
            { "M_INVALID_LIST_ATTRIBUTES", "The attribute list is missing or invalid." },
            { "M_INVALID_RESOURCE_CONTEXT", "The resource context is missing or invalid." },
            { "M_INVALID_RESPONSE", "The Policy Server returned no response or an invalid one." },
            { "M_INVALID_SESSION", "The session is missing or invalid." },
            { "M_INVALID_TOKEN_ID", "The token id is missing or invalid." },
            { "M_UNRECOGNIZED_RESPONSE", "The Policy Server returned a response of an unrecognized type." },
        };
    }
}
