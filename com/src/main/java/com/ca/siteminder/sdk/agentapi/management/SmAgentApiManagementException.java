package com.ca.siteminder.sdk.agentapi.management;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when a management call fails: a bad argument (-4), a bad response (-1) or the request
 * status.
 */
public class SmAgentApiManagementException extends SmAgentApiException
{
    public SmAgentApiManagementException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public SmAgentApiManagementException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public SmAgentApiManagementException(Throwable cause)
    {
        super(cause);
    }
}
