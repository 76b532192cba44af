/*
 * Holds the English texts for the errors of the management calls, including SSO token handling, as
 * a ListResourceBundle keyed by message id. getName returns the base name for
 * ResourceBundle.getBundle. Several keys, such as M_UNINITIALIZED_CONNECTION and M_FAILED_REQUEST,
 * reappear with the same text in the other message bundles. Each bundle is loaded separately by
 * its own base name, so a key can be reworded here without changing the others.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the management calls (agent management, agent instance, configuration, SSO tokens).
 */
public class SmManagementMessages extends ListResourceBundle
{
    /**
     * Returns the fully qualified class name, which is this bundle's base name.
     */
    public static String getName()
    {
        return SmManagementMessages.class.getName();
    }

    /**
     * None of these texts contains a {n} placeholder, so each can be shown exactly as getString
     * returns it.
     */
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "M_UNINITIALIZED_MANAGEMENT", "The management interface is not initialized." },
            { "M_UNINITIALIZED_CONNECTION", "The connection to the Policy Server is not initialized or is closed." },
            { "M_FAILED_REQUEST", "The request to the Policy Server failed." },
            { "M_FAILED_DECRYPT_TOKEN", "The SSO token could not be decrypted." },
            { "M_INVALID_AGENT_INSTANCE", "The agent instance definition is missing or invalid." },
            { "M_INVALID_AGENT_NAME", "The agent name is missing or invalid." },
            { "M_INVALID_ATTRIBUTE", "The Policy Server returned an invalid attribute." },
            { "M_INVALID_CONFIG_NAME", "The configuration name is missing." },
            { "M_INVALID_CONFIG_TYPE", "The configuration type is missing." },
            { "M_INVALID_LIST_ATTRIBUTES", "The attribute list is missing or invalid." },
            { "M_INVALID_MANAGEMENT_CONTEXT", "The management context or its data is missing." },
            { "M_INVALID_REALM", "The realm definition is missing or invalid." },
            { "M_INVALID_RESOURCE_CONTEXT", "The resource context is missing or invalid." },
            { "M_INVALID_RESPONSE", "The Policy Server returned no response or an invalid one." },
            { "M_INVALID_SESSION", "The session definition is missing or invalid." },
            { "M_INVALID_SSO_TOKEN", "The SSO token is missing." },
            { "M_INVALID_TOKEN_ATTRIBUTE", "The SSO token holds an invalid attribute." },
            { "M_INVALID_USER_AGENT", "The user agent definition is missing or invalid." },
            { "M_UNRECOGNIZED_RESPONSE", "The Policy Server returned a response of an unrecognized type." },
        };
    }
}
