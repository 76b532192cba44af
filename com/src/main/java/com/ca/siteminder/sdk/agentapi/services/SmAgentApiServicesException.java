package com.ca.siteminder.sdk.agentapi.services;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when a services call fails: a bad argument (-4), a bad response (-1) or the request
 * status.
 */
public class SmAgentApiServicesException extends SmAgentApiException
{
    public SmAgentApiServicesException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public SmAgentApiServicesException(Throwable cause)
    {
        super(cause);
    }
}
