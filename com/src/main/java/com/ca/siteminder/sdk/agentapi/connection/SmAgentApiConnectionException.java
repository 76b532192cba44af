package com.ca.siteminder.sdk.agentapi.connection;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when a connection to the Policy Server cannot be set up or used.
 */
public class SmAgentApiConnectionException extends SmAgentApiException
{
    public SmAgentApiConnectionException(String message)
    {
        super(message);
    }

    public SmAgentApiConnectionException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
