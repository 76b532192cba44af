package com.ca.siteminder.sdk.agentapi;

/**
 * Thrown (with code -3) when a call is made on a connection that is null or closed.
 */
public class SmAgentApiNotInitializedException extends SmAgentApiException
{
    public SmAgentApiNotInitializedException(int errorCode, String message)
    {
        super(errorCode, message);
    }
}
