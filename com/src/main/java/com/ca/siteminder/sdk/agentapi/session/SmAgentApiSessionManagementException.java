package com.ca.siteminder.sdk.agentapi.session;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when a session variable call fails. Codes: -1 unusable response or not initialized, -4
 * invalid argument, otherwise the status of the failed request.
 */
public class SmAgentApiSessionManagementException extends SmAgentApiException
{
    public SmAgentApiSessionManagementException( int errorCode, String message )
    {
        super( errorCode, message );
    }
}
