/*
 * Holds the English texts for the errors of the services calls, chiefly the tunnel, as a
 * ListResourceBundle keyed by message id; getName supplies the base name for
 * ResourceBundle.getBundle.
 */
package com.ca.siteminder.sdk.agentapi.resources;

import java.util.ListResourceBundle;

/**
 * Messages of the services calls (tunnel).
 */
public class SmServicesMessages extends ListResourceBundle
{
    public static String getName()
    {
        return SmServicesMessages.class.getName();
    }

    /**
     * M_INVALID_TUNNEL_REQUEST covers four cases in one text: a missing library, function or data,
     * or data that is too large. The message alone does not tell them apart.
     */
    protected Object[][] getContents()
    {
        return new Object[][]
        {
            { "M_UNINITIALIZED_SERVICES", "The services interface is not initialized." },
            { "M_UNINITIALIZED_CONNECTION", "The connection to the Policy Server is not initialized or is closed." },
            { "M_FAILED_REQUEST", "The request to the Policy Server failed." },
            { "M_INVALID_AGENT_NAME", "The agent name is missing or invalid." },
            { "M_INVALID_RESOURCE_CONTEXT", "The resource context is missing or invalid." },
            { "M_INVALID_RESPONSE", "The Policy Server returned no response or an invalid one." },
            { "M_INVALID_TUNNEL_REQUEST", "The tunnel request is missing its library, function or data, or its data is too large." },
            { "M_UNRECOGNIZED_RESPONSE", "The Policy Server returned a response of an unrecognized type." },
        };
    }
}
