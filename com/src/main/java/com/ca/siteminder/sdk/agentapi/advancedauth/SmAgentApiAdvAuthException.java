package com.ca.siteminder.sdk.agentapi.advancedauth;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * Thrown when an advanced authentication call fails. Codes: -1 unusable response or not
 * initialized, -4 invalid argument, otherwise the status of the failed request.
 */
public class SmAgentApiAdvAuthException extends SmAgentApiException
{
    public SmAgentApiAdvAuthException( int errorCode, String message )
    {
        super( errorCode, message );
    }
}
