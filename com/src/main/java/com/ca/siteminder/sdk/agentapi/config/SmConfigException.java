package com.ca.siteminder.sdk.agentapi.config;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * A configuration file or attribute could not be read, written or interpreted.
 */
public class SmConfigException extends SmAgentApiException
{
    public SmConfigException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public SmConfigException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }
}
