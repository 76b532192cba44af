package com.ca.siteminder.sdk.agentapi.accesscontrol;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when an access control call fails: a bad argument (-4), a bad response (-1) or the
 * request status.
 */
public class SmAgentApiAccessControlException extends SmAgentApiException
{
    public SmAgentApiAccessControlException(int errorCode, String message)
    {
        super(errorCode, message);
    }

    public SmAgentApiAccessControlException(int errorCode, String message, Throwable cause)
    {
        super(errorCode, message, cause);
    }

    public SmAgentApiAccessControlException(Throwable cause)
    {
        super(cause);
    }
}
